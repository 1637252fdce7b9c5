/*
 * Checks that ApiHelper builds its server API for the default base URL and rejects a base URL not
 * ending in a slash only when getServerApi() is called. Also checks that ToStringConverterFactory
 * turns a response body into its text.
 */
package app.aladin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.aladin.VPNBD.ApiHelper;
import app.aladin.VPNBD.ToStringConverterFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {
    @Test
    public void serverApiIsMadeForABaseUrlEndingInSlashOnlyAndReadsBodiesAsText() throws Exception {
        ApiHelper helper = new ApiHelper(new OkHttpClient());
        assertNotNull(helper.getServerApi());
        helper.setBaseUrl("http://localhost:8765/v1");
        try {
            helper.getServerApi();
            // AssertionError is not an IllegalArgumentException, so it escapes the catch and fails
            // the test.
            throw new AssertionError("a base URL without a trailing slash was taken");
        } catch (IllegalArgumentException expected) {
        }
        // The factory ignores its annotations and Retrofit arguments, so nulls are enough here.
        Object body = new ToStringConverterFactory().responseBodyConverter(String.class, null, null)
                .convert(ResponseBody.create(MediaType.parse("text/plain"), "encrypted list"));
        assertEquals("encrypted list", body);
    }
}
