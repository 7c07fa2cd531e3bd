/*
 * Checks that the app's manifest declares exactly one Glide module, that this module is a
 * GlideConfiguration, and that applying its options to a fresh GlideBuilder sets the decode format
 * to PREFER_ARGB_8888. Robolectric supplies the application context, so ManifestParser can read
 * the module metadata from the app's merged manifest.
 */
package com.syrefen.burung.merpati.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void manifestRegistersTheModuleAndItPrefersArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // The chosen format is read from GlideBuilder's private decodeFormat field by reflection.
        // getDeclaredField throws NoSuchFieldException if no field of that name exists, which
        // fails the test before the assertion.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
