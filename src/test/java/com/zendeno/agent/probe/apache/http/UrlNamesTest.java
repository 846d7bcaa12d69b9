package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** How the HTTP client probe names a request: the hotspot name leaves out the query, user info and default ports. */
class UrlNamesTest {

    @Test
    void namesFromStringsDropTheQueryAndTheUserInfoOfTheAuthority() {
        assertEquals("http://shop:8080/orders", UrlNames.nameFromString("http://shop:8080/orders?id=7"));
        assertEquals("https://shop/orders", UrlNames.nameFromString("https://joe:secret@shop/orders?id=7"));
        assertEquals("shop/orders", UrlNames.nameFromString("joe@shop/orders"));
        // an @ in the path or the query is no user info
        assertEquals("http://shop/users/joe@mail", UrlNames.nameFromString("http://shop/users/joe@mail"));
        assertEquals("http://shop/find", UrlNames.nameFromString("http://shop/find?mail=joe@mail"));
    }

    @Test
    void namesFromUrisAndUrlsKeepOnlyPortsOtherThan80And443() throws Exception {
        assertEquals("https://shop/orders", UrlNames.describeUri(URI.create("https://joe@shop:443/orders?id=7")));
        assertEquals("http://shop:8080/orders", UrlNames.describeUri(URI.create("http://shop:8080/orders")));
        assertEquals("http://shop/orders", UrlNames.describeUrl(new URL("http://shop:80/orders?id=7")));
        assertEquals("https://shop:8443", UrlNames.describeUrl(new URL("https://shop:8443")));
    }

    @Test
    void theHotspotTypeIsReadByLabelAndAnUnknownLabelKeepsWithoutQuery() throws Exception {
        HttpClientConfig config = new HttpClientConfig();
        config.loadFrom(probe("<probe hotspotType=\"bogus\"/>"));
        assertEquals(QueryMode.WITHOUT_QUERY, config.getHotspotType());
        assertEquals(null, config.getHotspotScript());
        config.loadFrom(probe("<probe hotspotType=\"script\"/>"));
        assertEquals(QueryMode.SCRIPT, config.getHotspotType());
    }

    static XMLElement probe(String xml) {
        XMLElement element = new XMLElement();
        element.parseString(xml);
        return element;
    }
}
