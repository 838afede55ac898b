/*
 * Experimental callback given to AppLog.requestResult or setResultCallback; it receives a Result
 * wrapping one string.
 */
package applog;

import app.annotation.Experimental;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ResultCallback {

    @Experimental
    void onResult(@NonNull final Result result);



    final class Result {


       /**
        * The value is final and may be null, so a Result never changes after construction.
        */
       public Result(@Nullable final String value) {
          this.value = value;
      }

      @Nullable
      public final String value;
  }
}
