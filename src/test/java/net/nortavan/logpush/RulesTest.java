/*
 * Robolectric tests of the rules other code relies on: tag name and value lengths, a push whose
 * custom_field is not an object, tokens tied to the settings they were stored for, and tag sending
 * that keeps changes queued during a request. They reuse PostJsonTaskTest.settings and TestServer.
 */
package net.nortavan.logpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void tagNamesHave1To255CharactersAndValuesAtMost255() {
        // 255 characters is the longest accepted name or value; 256 characters or null fail both,
        // and an empty string passes only as a value.
        char[] chars = new char[255];
        Arrays.fill(chars, 'a');
        final String longest = new String(chars);
        assertEquals(longest, TagValidator.validateName(longest).getStringOrThrowException());
        assertEquals("", TagValidator.validateValue("").getStringOrThrowException());
        for (final String name : new String[] {null, "", longest + "a"}) {
            assertThrows(IllegalArgumentException.class, () -> TagValidator.validateName(name).getStringOrThrowException());
        }
        for (final String value : new String[] {null, longest + "a"}) {
            assertThrows(IllegalArgumentException.class, () -> TagValidator.validateValue(value).getStringOrThrowException());
        }
    }

    @Test
    public void aPushWithoutAnObjectAsCustomFieldKeepsItsMessage() {
        // custom_field is a string here, so getCustomField gives null while the push token is
        // still read.
        LPMessage message = LPMessage.parse(LogPushTest.push("{\"message\":\"Hi\",\"push_token\":\"p\",\"custom_field\":\"x\"}"));
        assertEquals("p", message.getPushToken());
        assertNull(message.getCustomField());
    }

    @Test
    public void aTokenCountsOnlyForTheSettingsItWasStoredFor() {
        TokenStore store = new TokenStore(RuntimeEnvironment.getApplication());
        store.saveToken(PostJsonTaskTest.settings("http://a"), "t");
        assertTrue(store.existsToken(PostJsonTaskTest.settings("http://a")));
        assertFalse(store.existsToken(PostJsonTaskTest.settings("http://b")));
        // Same URL and credentials but PRODUCTION: the environment is also part of what the token
        // is stored for.
        assertFalse(store.existsToken(new Settings(RuntimeEnvironment.getApplication(), "http://a", "app", "secret",
                "sender", LPEnvironment.PRODUCTION)));
    }

    @Test
    public void sendingTagsKeepsAChangeQueuedMeanwhile() throws Exception {
        TestServer server = new TestServer();
        final LPDbAdapter db = new LPDbAdapter(RuntimeEnvironment.getApplication());
        db.addTag("first", "1");
        // Runs on the server thread while the first task waits for its answer, so "meanwhile" is
        // queued after that task read the queue; the second POST carrying only it shows the first
        // task removed just the tags it sent.
        server.whileAnswering = () -> db.addTag("meanwhile", "2");
        // attempt is called directly on the test thread, with no handler.
        new SendTagTask(PostJsonTaskTest.settings(server.url()), "t", db).attempt(null);
        server.whileAnswering = null;
        new SendTagTask(PostJsonTaskTest.settings(server.url()), "t", db).attempt(null);
        server.stop();
        assertEquals("meanwhile", server.posts("/tags").get(1).getJSONArray("tags").getJSONObject(0).getString("name"));
        assertEquals(1, server.posts("/tags").get(1).getJSONArray("tags").length());
    }
}
