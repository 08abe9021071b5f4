package com.evtator.support.json.test;

import com.evtator.support.fj.Tuple;
import com.evtator.support.json.BJson;
import com.evtator.support.json.JSONUtil;
import com.evtator.support.json.JsonBuilder;
import com.evtator.support.json.ObjectMapper;
import com.evtator.support.json.ObjectReader;
import com.evtator.support.json.ParamWriter;
import com.evtator.support.json.Serializers;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The object mapper, the JSON parser and builder, ParamWriter and collections as JSON.
 */
public class JsonTest {

	public static class Bean {
		public String name;
		public int count;
		public XsDateTime date;
	}

	private static void assertJsonEquals(String expected, String actual) {
		StringBuilder sb = new StringBuilder();
		Assert.assertTrue(sb + "\nActual: " + actual, new BJson(expected).equalsToJson(new BJson(actual), sb));
	}

	@Test
	public void testObjectMapperRoundTrip() {
		Bean bean = new Bean();
		bean.name = "n";
		bean.count = 2;
		bean.date = XsDateTime.fromString(XsDateTime.XsDateTimeType.DATE_TIME, "2015-04-09T13:20:00+02:00");
		String json = ObjectMapper.pojoToJSON(bean);
		assertJsonEquals("{\"name\": \"n\", \"count\": 2, \"date\": \"2015-04-09T13:20:00+02:00\"}", json);
		Bean back = ObjectMapper.jsonToPOJO(json + " ", Bean.class);
		Assert.assertEquals(bean.date, back.date);
		Assert.assertEquals(2, ObjectMapper.convertPOJO(bean, Bean.class).count);
	}

	@Test
	public void testJSONParserParseEncode() {
		JSONUtil.JSONParser parser = new JSONUtil.JSONParser();
		AXml xml = parser.parse("{\"a\": \"x\", \"n\": 2, \"o\": {\"b\": true}, \"l\": [1, 2]}");
		Assert.assertEquals("x", xml.getAttr("a"));
		Assert.assertEquals(2, xml.getAttrInt("n", 0));
		Assert.assertTrue(xml.getBoolean("o@b"));
		assertJsonEquals("{\"a\": \"x\", \"n\": 2, \"o\": {\"b\": true}, \"l\": [1, 2]}", parser.encode(xml));
		Assert.assertEquals("\"a\\\"b\\n\"", JSONUtil.encodeJsonString("a\"b\n"));
	}

	@Test
	public void testJSONParserEncodeEmptyObject() {
		JSONUtil.JSONParser parser = new JSONUtil.JSONParser();
		String json = "{\"a\": 1, \"e\": {}}";
		assertJsonEquals(json, parser.encode(parser.parse(json)));
	}

	@Test
	public void testJsonBuilder() {
		JsonBuilder builder = new JsonBuilder();
		builder.openObject().writePropertyKey("a").writeString("x\"y").writePropertyKey("l").openArray()
			.writeNumber(1).writeBoolean(false).writeNull().close().close();
		assertJsonEquals("{\"a\": \"x\\\"y\", \"l\": [1, false, null]}", builder.toString());
	}

	@Test
	public void testJsonBuilderSaveRestore() {
		JsonBuilder builder = new JsonBuilder();
		builder.openArray().openObject();
		JsonBuilder.JsonBuilderState state = builder.save();
		builder.close().openArray();
		state.restore();
		Assert.assertEquals("[{}]", builder.toString());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void testParamWriter() {
		List<Tuple.P2<String, String>> params = ObjectReader.to(new ParamWriter()).read(new Pojos.PojoChild1TestClass("n"));
		StringBuilder sb = new StringBuilder();
		for (Tuple.P2<String, String> param : params) {
			sb.append(param._1()).append('=').append(param._2()).append(';');
		}
		Assert.assertTrue(sb.toString(), sb.toString().contains("name1=n;"));
		Assert.assertTrue(sb.toString(), sb.toString().contains("type=child1;"));
		try {
			ObjectReader.to(new ParamWriter()).read(new Pojos.PojoChild2TestClass("child2", "n", new Pojos.PojoChild3TestClass("t")));
			Assert.fail("nested property accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void testCollectionsToJson() {
		java.util.Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
		map.put("a", java.util.Arrays.asList(1L, "b"));
		assertJsonEquals("{\"a\": [1, \"b\"]}", Serializers.fromCollectionsObject(map).toJSON(false));
	}
}
