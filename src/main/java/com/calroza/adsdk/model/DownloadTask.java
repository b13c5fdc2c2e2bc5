/*
 * Serializable pairing of an ADModel with a public int notifyID.
 */
package com.calroza.adsdk.model;

import java.io.Serializable;

public class DownloadTask implements Serializable {

    private ADModel adModel;

    public int notifyID;

    public ADModel getAdModel() {
        return adModel;
    }

    public void setAdModel(ADModel adModel) {
        this.adModel = adModel;
    }

}
