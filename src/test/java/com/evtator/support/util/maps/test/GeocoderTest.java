package com.evtator.support.util.maps.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtator.support.util.maps.GeoPosition;
import com.evtator.support.util.maps.GeocodeProviderFactory.GeocodeProviderType;
import com.evtator.support.util.maps.Geocoder;
import com.evtator.support.util.maps.MapCallback;
import com.evtator.support.util.maps.MapTools;
import com.evtator.support.util.maps.Marker;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Xml;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GeocoderTest
{
    /** A geocoder whose transport answers from a local table of responses instead of the internet service. */
    static class LocalGeocoder extends Geocoder
    {
        final Map<String, String> responses = new HashMap<>();

        LocalGeocoder(GeocodeProviderType type, String pattern, String reversePattern)
        {
            super(type, pattern, reversePattern, "KEY", "de", false);
        }

        protected String requestUrlSigning(String url) { return url + "&signature=x"; }
        protected String encode(String addr) { return addr.replace(' ', '+'); }
        public void dispose() { }

        protected void requestData(String url, ResultHandler resultHandler)
        {
            String xml = responses.get(url);
            if (xml == null) {
                resultHandler.onError("404 " + url);
                return;
            }
            try {
                resultHandler.onSuccess(CXmlUtil.parse(xml));
            } catch (Exception e) {
                resultHandler.onError(e.toString());
            }
        }
    }

    static class Result<T> implements MapCallback<T>
    {
        T value;
        String error;
        public void onSuccess(T result) { value = result; }
        public void onError(String errMsg) { error = errMsg; }
    }

    @Test
    public void testGoogleResponses() throws Exception
    {
        LocalGeocoder geocoder = new LocalGeocoder(GeocodeProviderType.google,
                "https://maps.example/geocode?address={addr}&language={locale}&key={apikey}",
                "https://maps.example/geocode?latlng={lat},{lng}&key={apikey}");
        geocoder.responses.put("https://maps.example/geocode?address=Main+St+12&language=de&key=KEY",
                "<GeocodeResponse><status>OK</status><result><formatted_address>Main St 12, Berlin</formatted_address>"
                + "<geometry><location><lat>52.5</lat><lng>13.4</lng></location><viewport>"
                + "<southwest><lat>52.4</lat><lng>13.3</lng></southwest><northeast><lat>52.6</lat><lng>13.5</lng></northeast>"
                + "</viewport></geometry></result><result><formatted_address>Main St 12, Bonn</formatted_address></result>"
                + "</GeocodeResponse>");
        geocoder.responses.put("https://maps.example/geocode?latlng=52.5,13.4&key=KEY",
                "<GeocodeResponse><status>OK</status><result><formatted_address>Main St 12, Berlin</formatted_address>"
                + "<address_component><long_name>12</long_name><type>street_number</type></address_component>"
                + "<address_component><long_name>Main St</long_name><type>route</type></address_component>"
                + "<address_component><long_name>Germany</long_name><short_name>de</short_name><type>country</type></address_component>"
                + "</result></GeocodeResponse>");

        Result<Geocoder.GetPositionResult> position = new Result<>();
        geocoder.getPosition("Main St 12", position);
        assertNull(position.error);
        assertEquals(new GeoPosition(52.5, 13.4), position.value.position);
        assertEquals(new GeoPosition(52.6, 13.3), position.value.bounds.nwCorner);

        Result<String[]> suggestions = new Result<>();
        geocoder.queryAddresses("Main St 12", 5, suggestions);
        assertArrayEquals(new String[] {"Main St 12, Berlin", "Main St 12, Bonn"}, suggestions.value);

        Result<Xml> address = new Result<>();
        geocoder.getAddress(new GeoPosition(52.5, 13.4), CXmlUtil.parse("<address/>"), address);
        assertNull(address.error);
        assertEquals("Main St 12", address.value.getAttr("street"));
        assertEquals("DE", address.value.getAttr("country_code"));
        assertEquals("Main St 12, Berlin", address.value.getAttr("formatted"));

        Result<Geocoder.GetPositionResult> unknown = new Result<>();
        geocoder.getPosition("nowhere", unknown);
        assertTrue(unknown.error.startsWith("404"));
    }

    @Test
    public void testOsmBingAndYahooResponses() throws Exception
    {
        LocalGeocoder osm = new LocalGeocoder(GeocodeProviderType.openstreetmap, "osm?q={addr}", "osm?lat={lat}&lon={lng}");
        osm.responses.put("osm?q=Paris", "<searchresults><place lat='48.85' lon='2.35' boundingbox='48.8,48.9,2.2,2.5'"
                + " display_name='Paris, France'/></searchresults>");
        osm.responses.put("osm?lat=48.85&lon=2.35", "<reversegeocode><result>Paris, France</result><addressparts>"
                + "<road>Rue X</road><city>Paris</city><county>Paris County</county><postcode>75001</postcode><country_code>fr</country_code>"
                + "</addressparts></reversegeocode>");
        Result<Geocoder.GetPositionResult> position = new Result<>();
        osm.getPosition("Paris", position);
        assertEquals(new GeoPosition(48.85, 2.35), position.value.position);
        assertEquals(new GeoPosition(48.9, 2.2), position.value.bounds.nwCorner);
        Result<Xml> address = new Result<>();
        osm.getAddress(new GeoPosition(48.85, 2.35), CXmlUtil.parse("<address old='x'/>"), address);
        assertEquals("Rue X", address.value.getAttr("street"));
        assertEquals("Paris", address.value.getAttr("city"));
        assertEquals("FR", address.value.getAttr("country_code"));
        assertNull(address.value.getAttr("old"));

        LocalGeocoder bing = new LocalGeocoder(GeocodeProviderType.bing, "bing?q={addr}", "bing?p={lat},{lng}");
        bing.responses.put("bing?q=x", "<Response><StatusDescription>Bad Request</StatusDescription></Response>");
        Result<Geocoder.GetPositionResult> failed = new Result<>();
        bing.getPosition("x", failed);
        assertTrue(failed.error, failed.error.contains("Bad Request"));

        LocalGeocoder yahoo = new LocalGeocoder(GeocodeProviderType.yahoo, "y?q={addr}", "y?p={lat},{lng}");
        yahoo.responses.put("y?q=Rome", "<ResultSet><Error>0</Error><Result><latitude>41.9</latitude><longitude>12.5</longitude>"
                + "<boundingbox><north>42</north><west>12.4</west><south>41.8</south><east>12.6</east></boundingbox></Result></ResultSet>");
        Result<Geocoder.GetPositionResult> rome = new Result<>();
        yahoo.getPosition("Rome", rome);
        assertEquals(new GeoPosition(41.9, 12.5), rome.value.position);
        assertEquals(new GeoPosition(42, 12.4), rome.value.bounds.nwCorner);
    }

    @Test
    public void testDistanceAndCluster()
    {
        GeoPosition berlin = new GeoPosition(52.52, 13.405);
        GeoPosition paris = new GeoPosition(48.8566, 2.3522);
        assertEquals(878, MapTools.distance(berlin, paris), 2);
        List<Marker> markers = Arrays.asList(new Marker("b1", berlin), new Marker("p", paris),
                new Marker("b2", new GeoPosition(52.53, 13.41)));
        List<MapTools.Cluster<Marker>> clusters = MapTools.cluster(markers, 10);
        assertEquals(2, clusters.size());
        assertEquals(2, clusters.get(0).list.size());
        assertEquals(52.525, clusters.get(0).latitude, 1e-9);
    }
}
