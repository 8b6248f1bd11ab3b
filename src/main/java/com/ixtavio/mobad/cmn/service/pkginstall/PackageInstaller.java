package com.ixtavio.mobad.cmn.service.pkginstall;

public class PackageInstaller {
    /** Install callbacks of the host; the screen only passes them on. */
    public interface InstallListener {
    }
}
