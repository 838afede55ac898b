/*
 * Models a result that is one of two final nested subclasses: Error holds a required message and
 * an optional cause, and Success holds a required issue key and URL. Each is an immutable value
 * whose equals, hashCode and toString use all of its fields. Callers can therefore tell the cases
 * apart with instanceof and compare results by value.
 */
package jira2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class IssueResult {
   public IssueResult() {
   }

   /**
    * The marker parameter is ignored and the call just delegates; both subclasses pass null for
    * it.
    */
   public IssueResult(DefaultConstructorMarker marker) {
	  this();
   }

   public static final class Error extends IssueResult {
	  @NotNull
	  public final String message;
	  @Nullable
	  public final Throwable cause;

	  /**
	   * The message is null-checked before the fields are set; the cause may be null.
	   */
	  public Error(@NotNull String message, @Nullable Throwable cause) {
		 super((DefaultConstructorMarker)null);
		 Intrinsics.checkNotNullParameter(message, "message");
		 this.message = message;
		 this.cause = cause;
	  }

	  // Uses null for the cause when it is flagged in mask.
	  public Error(String message, Throwable cause, int mask, DefaultConstructorMarker marker) {
		 // Bit 1 is not read, so the message is always taken as given and still null-checked.
		 this(message, (mask & 2) != 0 ? null : cause);
	  }

	  @NotNull
	  public final String getMessage() {
		 return this.message;
	  }

	  @Nullable
	  public final Throwable getCause() {
		 return this.cause;
	  }

	  @NotNull
	  public final IssueResult.Error copy(@NotNull String message, @Nullable Throwable cause) {
		 Intrinsics.checkNotNullParameter(message, "message");
		 return new IssueResult.Error(message, cause);
	  }

	  // Copies the error, keeping the current value for each argument flagged in mask.
	  public static IssueResult.Error copy$default(IssueResult.Error error, String message, Throwable cause, int mask, Object marker) {
		 // Bit 1 keeps the message and bit 2 the cause. Example: mask 2 with a new message
		 // replaces the text but keeps the old cause.
		 if ((mask & 1) != 0) {
			message = error.message;
		 }

		 if ((mask & 2) != 0) {
			cause = error.cause;
		 }

		 return error.copy(message, cause);
	  }

	  @Override
	  @NotNull
	  public String toString() {
		 return "Error(message=" + this.message + ", cause=" + this.cause + ")";
	  }

	  @Override
	  public int hashCode() {
		 // A null cause counts as 0. Otherwise the cause hashes through Throwable, which is
		 // identity-based unless a subclass overrides it, so errors with the same message and
		 // distinct cause objects usually differ in hash and equality.
		 int hash = this.message.hashCode() * 31;
		 int causeHash;
		 if (this.cause == null) {
			causeHash = 0;
		 } else {
			causeHash = this.cause.hashCode();
		 }

		 return hash + causeHash;
	  }

	  @Override
	  public boolean equals(@Nullable Object other) {
		 if (this == other) {
			return true;
		 } else if (!(other instanceof IssueResult.Error)) {
			return false;
		 } else {
			IssueResult.Error otherError = (IssueResult.Error)other;
			if (!Intrinsics.areEqual(this.message, otherError.message)) {
			   return false;
			} else {
			   return Intrinsics.areEqual(this.cause, otherError.cause);
			}
		 }
	  }

	  /**
	   * Same fields as getMessage and getCause.
	   */
	  @NotNull
	  public final String getMessageValue() {
		 return this.message;
	  }

	  @Nullable
	  public final Throwable getCauseValue() {
		 return this.cause;
	  }
   }

   public static final class Success extends IssueResult {
	  @NotNull
	  public final String issueKey;
	  @NotNull
	  public final String issueUrl;

	  /**
	   * Both values are required and null-checked before they are stored.
	   */
	  public Success(@NotNull String issueKey, @NotNull String issueUrl) {
		 super((DefaultConstructorMarker)null);
		 Intrinsics.checkNotNullParameter(issueKey, "issueKey");
		 Intrinsics.checkNotNullParameter(issueUrl, "issueUrl");
		 this.issueKey = issueKey;
		 this.issueUrl = issueUrl;
	  }

	  // Copies the success, keeping the current value for each argument flagged in mask.
	  public static IssueResult.Success copy$default(IssueResult.Success success, String issueKey, String issueUrl, int mask, Object marker) {
		 // Bit 1 keeps the key and bit 2 the URL.
		 if ((mask & 1) != 0) {
			issueKey = success.issueKey;
		 }

		 if ((mask & 2) != 0) {
			issueUrl = success.issueUrl;
		 }

		 return success.copy(issueKey, issueUrl);
	  }

	  /**
	   * component1 and component2 return the key and then the URL, in constructor order.
	   */
	  @NotNull
	  public final String component1() {
		 return this.issueKey;
	  }

	  @NotNull
	  public final String component2() {
		 return this.issueUrl;
	  }

	  @NotNull
	  public final IssueResult.Success copy(@NotNull String issueKey, @NotNull String issueUrl) {
		 Intrinsics.checkNotNullParameter(issueKey, "issueKey");
		 Intrinsics.checkNotNullParameter(issueUrl, "issueUrl");
		 return new IssueResult.Success(issueKey, issueUrl);
	  }

	  @NotNull
	  public final String getIssueKey() {
		 return this.issueKey;
	  }

	  @Override
	  public boolean equals(@Nullable Object other) {
		 if (this == other) {
			return true;
		 } else if (!(other instanceof IssueResult.Success)) {
			return false;
		 } else {
			IssueResult.Success otherSuccess = (IssueResult.Success)other;
			if (!Intrinsics.areEqual(this.issueKey, otherSuccess.issueKey)) {
			   return false;
			} else {
			   return Intrinsics.areEqual(this.issueUrl, otherSuccess.issueUrl);
			}
		 }
	  }

	  @NotNull
	  public final String getIssueUrl() {
		 return this.issueUrl;
	  }

	  @Override
	  public int hashCode() {
		 // Folds key then URL with the factor 31, in the same order equals checks them.
		 return this.issueKey.hashCode() * 31 + this.issueUrl.hashCode();
	  }

	  @Override
	  @NotNull
	  public String toString() {
		 return "Success(issueKey=" + this.issueKey + ", issueUrl=" + this.issueUrl + ")";
	  }
   }
}
