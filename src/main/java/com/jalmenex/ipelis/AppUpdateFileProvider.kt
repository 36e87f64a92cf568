package com.jalmenex.ipelis

import androidx.core.content.FileProvider

/** FileProvider that hands the downloaded update to the system installer.
 * Its authority is `"${packageName}.appupdate.fileprovider"`, as used by
 * `startInstaller` in [AppUpdateBus]. */
class AppUpdateFileProvider : FileProvider()
