/*
 * Carries one entry of another app: a drawable resource name and a store package id, both null
 * until their setters run.
 */
package com.cyrimex.tabarakassir.tafssir_juzae_tabaraka.models;

/**
 * Another app of the maker's, read from R.array.apps_list: a drawable name and a package id.
 */
public class OtherApp {
    private String icon;
    private String packageId;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }
}
