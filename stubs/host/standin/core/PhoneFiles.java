// Stand-in (test side): a phone keeps the app's files folder for good; Robolectric makes a new one for each test, while the support library's file provider keeps the folders it read first.
package standin.core;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/** Called before a test that lends a file of the app through the file provider. */
public final class PhoneFiles {

    private PhoneFiles() {
    }

    /** The file provider reads this test's files folder again. */
    public static void forgetProviderFolders() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
