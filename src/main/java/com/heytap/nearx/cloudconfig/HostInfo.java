package com.heytap.nearx.cloudconfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.heytap.nearx.cloudconfig.anotation.FieldIndex;

/**
 * A host of an area, as a row of a host config (data1 country code, data2 host, data3 area code).
 * Source 1: queried; 2: rebuilt from the area.
 */
public class HostInfo {
    /**
     * Indexes 1 to 3 map these fields to columns data1 to data3 of the host config row.
     */
    @FieldIndex(index = 1)
    private String countryCode;
    @FieldIndex(index = 2)
    private String host;
    @FieldIndex(index = 3)
    private String areaCode;
    /**
     * source has no FieldIndex, so a query never fills it; it is set after reading.
     */
    private int source;

    public HostInfo() {
    }

    public HostInfo(String countryCode, String host, String areaCode, int source) {
        this.countryCode = countryCode;
        this.host = host;
        this.areaCode = areaCode;
        this.source = source;
    }

    @Nullable
    public String getCountryCode() {
        return countryCode;
    }

    @Nullable
    public String getHost() {
        return host;
    }

    @NonNull
    public String getAreaCode() {
        // Never null: a missing area code reads as "".
        return areaCode == null ? "" : areaCode;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }
}
