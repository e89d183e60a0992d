/*
 * Parses canned JSON replies with Gson into the response classes and checks that nested objects,
 * arrays and generic page records come through the accessors. Each assert builds its own Gson, so
 * no state passes between the parses. The generic page type is given through a TypeToken, because
 * a plain class literal would lose the NumberRecord argument to erasure.
 */
package com.ixlevan.android.service.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixlevan.android.model.phonenumber.NumberRecord;

import org.junit.Test;

/** Reading the REST API's JSON replies into the service responses, as RcRestRequest does. */
public class RestResponsesTest {

    @Test
    public void pageOfNumbersKeepsTypedRecordsAndNextLink() {
        String json = "{\"uri\":\"u\",\"records\":[{\"id\":\"5001\",\"phoneNumber\":\"+16505550100\",\"usageType\":\"CompanyNumber\","
                + "\"features\":[\"CallerId\",\"SmsSender\"]}],\"paging\":{\"page\":1,\"totalPages\":2,\"perPage\":1},"
                + "\"navigation\":{\"nextPage\":{\"uri\":\"http://h/restapi/v1.0/x?page=2\"}}}";
        // The anonymous TypeToken subclass keeps RestPageResponse<NumberRecord> as a full type at
        // runtime. Without it, Gson cannot know what element type the records hold.
        RestPageResponse<NumberRecord> page = new Gson().fromJson(json,
                new TypeToken<RestPageResponse<NumberRecord>>() { }.getType());
        // The first record's number and its second feature are read back, so both the record's
        // fields and its nested string array are checked.
        NumberRecord[] records = page.getRecords();
        assertEquals("+16505550100", records[0].getPhoneNumber());
        assertEquals("SmsSender", records[0].getFeatures()[1]);
        assertEquals(2, page.getPaging().totalPages);
        // getNextPageUri reaches down through navigation.nextPage.uri and must return the address
        // unchanged, query string included.
        assertEquals("http://h/restapi/v1.0/x?page=2", page.getNextPageUri());
        // The last page has no navigation object at all, so the accessor has to handle the missing
        // navigation and nextPage and give null instead of throwing.
        RestPageResponse<NumberRecord> last = new Gson().fromJson("{\"records\":[]}",
                new TypeToken<RestPageResponse<NumberRecord>>() { }.getType());
        assertNull(last.getNextPageUri());
    }

    @Test
    public void extensionInfoGivesFeaturesPermissionsAndLanguages() {
        String json = "{\"id\":1001,\"extensionNumber\":\"101\",\"type\":\"User\",\"contact\":{\"firstName\":\"Ann\"},"
                + "\"regionalSettings\":{\"homeCountry\":{\"isoCode\":\"US\"},\"language\":{\"id\":\"1033\"},"
                + "\"greetingLanguage\":{\"id\":\"2057\"}},\"permissions\":{\"admin\":{\"enabled\":true}},"
                + "\"serviceFeatures\":[{\"featureName\":\"EncryptionAtRest\",\"enabled\":false}]}";
        ExtensionInfoResponse info = new Gson().fromJson(json, ExtensionInfoResponse.class);
        assertEquals(1001, info.getId());
        assertEquals("Ann", info.getContact().firstName);
        // The language ids arrive as JSON strings but are compared with numbers, so the response
        // must turn "1033" into 1033 and "2057" into 2057.
        assertEquals(1033, info.getRegionalSettings().language.getId());
        assertEquals(2057, info.getRegionalSettings().greetingLanguage.getId());
        assertEquals("US", info.getRegionalSettings().homeCountry.getIsoCode());
        // permissions.admin.enabled is a nested boolean, read here through two getters and a
        // field.
        assertTrue(info.getPermissions().getAdmin().enabled);
        assertFalse(info.getServiceFeatures()[0].enabled);
        // An empty object must still give a zero-length serviceFeatures array, not null, so code
        // that loops over the features needs no null check.
        assertEquals(0, new Gson().fromJson("{}", ExtensionInfoResponse.class).getServiceFeatures().length);
    }

    @Test
    public void clientInfoGivesPagesAndHints() {
        String json = "{\"provisioning\":{\"webUris\":{\"mobileWebBilling\":\"http://h/b\",\"expiresIn\":3600},"
                + "\"hints\":{\"appVersionUpgrade\":{\"actionRequired\":true,\"expiresIn\":0}}}}";
        ClientInfoResponse info = new Gson().fromJson(json, ClientInfoResponse.class);
        assertEquals("http://h/b", info.getProvisioning().getWebUris().getMobileWebBilling());
        assertEquals(3600, info.getProvisioning().getWebUris().getExpiresIn());
        assertTrue(info.getProvisioning().getHints().getAppVersionUpgrade().isActionRequired());
        // trialState is absent from the hints object, and the getter passes that absence on as
        // null.
        assertNull(info.getProvisioning().getHints().getTrialState());
    }
}
