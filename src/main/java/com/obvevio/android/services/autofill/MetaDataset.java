/*
 * Wraps an autofill Dataset with a name and a locked flag so the three can travel together through
 * a Parcel.
 */
package com.obvevio.android.services.autofill;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.autofill.Dataset;

import com.obvevio.android.logging.Logger;

@TargetApi(Build.VERSION_CODES.O)
public class MetaDataset implements Parcelable {
    private String datasetName;
    private Dataset dataset;
    private boolean locked;

    private MetaDataset(Parcel in) {
        Logger.debug("MetaDataset", "parcel creator");
        datasetName = in.readString();
        // The read order must match writeToParcel: name, dataset, then the flag.
        dataset = in.readParcelable(Dataset.class.getClassLoader());
        boolean[] array = new boolean[1];
        // The flag is carried as a one-element boolean array, so the array read here must have
        // length 1 to match what writeToParcel writes.
        in.readBooleanArray(array);
        locked = array[0];
    }

    public MetaDataset(String datasetName, Dataset dataset, boolean locked) {
        this.datasetName = datasetName;
        this.dataset = dataset;
        this.locked = locked;
    }

    public Dataset getDataset() {
        return dataset;
    }

    /**
     * Returns the locked flag given at construction.
     */
    public boolean hasHash() {
        return locked;
    }

    public static final Parcelable.Creator<MetaDataset> CREATOR =
            new Parcelable.Creator<MetaDataset>() {
                public MetaDataset createFromParcel(Parcel in) {
                    return new MetaDataset(in);
                }

                public MetaDataset[] newArray(int size) {
                    return new MetaDataset[size];
                }
            };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(datasetName);
        out.writeParcelable(dataset, 0);
        out.writeBooleanArray(new boolean[] { locked });
    }

}
