/*
 * Rebuilds an ApiFeatureRequest from a Parcel. createFromParcel reads tagged fields until the
 * parcel position reaches the end value from SafeParcelReader.i0, then builds the request.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.ArrayList;

public final class ApiFeatureRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.i0(parcel);
        boolean fieldTwo = false;
        String fieldThree = null;
        String fieldFour = null;
        ArrayList features = null;
        // Fields may come in any order; each header's id picks the target, and a repeated id keeps
        // its last value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.X(parcel);
            int fieldId = SafeParcelReader.O(header);
            if (fieldId == 1) {
                features = SafeParcelReader.L(parcel, header, Feature.CREATOR);
            } else if (fieldId == 2) {
                fieldTwo = SafeParcelReader.P(parcel, header);
            } else if (fieldId == 3) {
                fieldThree = SafeParcelReader.G(parcel, header);
            } else if (fieldId == 4) {
                fieldFour = SafeParcelReader.G(parcel, header);
            } else {
                // Ids other than 1 to 4 go to h0 with their header and leave every value
                // unchanged.
                SafeParcelReader.h0(parcel, header);
            }
        }
        SafeParcelReader.N(parcel, end);
        // Absent fields stay at false or null; the argument order here is features, then ids 2, 3
        // and 4.
        return new ApiFeatureRequest(features, fieldTwo, fieldThree, fieldFour);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ApiFeatureRequest[i];
    }
}
