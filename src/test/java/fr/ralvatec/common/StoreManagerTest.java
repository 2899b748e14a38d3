/*
 * Checks how StoreManager.getInAppStoreName picks a store: Google by default, Amazon for a package
 * name containing amazon or for the Amazon installer, and Google again for the Play installer. The
 * later checks show an Amazon manufacturer outranking a Google Play installer, and the InAppStore
 * meta-data outranking the manufacturer.
 */
package fr.ralvatec.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {
    @Test
    public void storeIsChosenByMetaDataMakerPackageAndInstaller() {
        Context app = Host.app();
        String pkg = app.getPackageName();
        assertEquals("auto, any maker, plain package, unknown installer", "Google", StoreManager.getInAppStoreName(app));

        // Only the package name changes here, to one containing amazon, while the installer is
        // still unknown.
        Context amazonPackage = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.amazon.game";
            }
        };
        assertEquals("Amazon", StoreManager.getInAppStoreName(amazonPackage));

        app.getPackageManager().setInstallerPackageName(pkg, "com.amazon.venezia");
        assertEquals("Amazon", StoreManager.getInAppStoreName(app));
        app.getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
        assertEquals("Google", StoreManager.getInAppStoreName(app));

        // The installer is still com.android.vending, yet the Amazon manufacturer decides.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("Amazon", StoreManager.getInAppStoreName(app));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData.putString("InAppStore", "Google");
        assertEquals("the manifest's choice comes first", "Google", StoreManager.getInAppStoreName(app));
    }
}
