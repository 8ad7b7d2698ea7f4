/*
 * Places a copy of the moved global-metadata.dat where the apk's copy is looked for. It then asks
 * UnityMetadata to validate twice, first with equal copies and then with one bit of the apk copy
 * flipped.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;

/** The start's metadata check, as the game calls it: two copies of global-metadata.dat. */
public class MetadataCheck {
    public static void run(Activity activity, String assets) throws Exception {
        // the apk's copy (UnityData) against the moved copy (UnityData_NEW)
        File moved = new File(assets, "UnityData_NEW/Managed/Metadata/global-metadata.dat");
        File apkCopy = new File(activity.getFilesDir(), "apk/UnityData/Managed/Metadata/global-metadata.dat");
        apkCopy.getParentFile().mkdirs();
        Files.copy(moved.toPath(), apkCopy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        UnityMetadata.initialize(activity);
        // The second argument is the apk copy's UnityData folder, three levels above the file.
        boolean same = UnityMetadata.checkMD5Validate(assets, apkCopy.getParentFile().getParentFile().getParent());
        byte[] data = Files.readAllBytes(apkCopy.toPath());
        // Flipping the lowest bit of the last byte changes the MD5. An empty file would throw
        // here.
        data[data.length - 1] ^= 1;
        Files.write(apkCopy.toPath(), data);
        boolean changed = UnityMetadata.checkMD5Validate(assets, apkCopy.getParentFile().getParentFile().getParent());
        System.out.println("==> metadata check: same copies pass: " + same + ", a changed copy passes: " + changed);
    }
}
