/*
 * Exposes the jsr310 datatype module's version as a Version constant, parsed once when the class
 * loads and returned unchanged by version().
 */
package com.fasterxml.jackson.datatype.jsr310;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.Versioned;
import com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {

    public final static Version VERSION = VersionUtil.parseVersion(
            "2.7.8", "com.fasterxml.jackson.datatype", "jackson-datatype-jsr310");

    @Override
    public Version version() {
        return VERSION;
    }

}
