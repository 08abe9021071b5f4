package com.evtator.support.json;

import com.evtator.support.xml.XsDateTime;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * JSON converter utility class, uses FasterXML Jackson internally.
 *
 * <ul>
 *   <li>Unknown properties are ignored
 *   <li>POJO properties are accessed through non-private fields; getters, setters and creators are not detected
 *   <li>XsDateTime is serialized/deserialized as generic date time
 * </ul>
 *
 * <p>For special needs the Jackson ObjectMapper is also available, but deprecated.<br>
 * Note: ObjectMapper is thread-safe and should be kept in a static variable.
 */
public final class ObjectMapper {
    /**
     * Shared instance behind the static helpers; its configuration is fixed in the constructor.
     */
    private static final ObjectMapper defaultObjectMapper = new ObjectMapper();

    /**
     * JsonSerializer for XsDateTime.
     */
    static class XsDateTimeSerializer extends StdSerializer<XsDateTime> {
        XsDateTimeSerializer() {
            // Passes null as the handled type; the module registration binds the serializer to
            // XsDateTime.
            this(null);
        }

        XsDateTimeSerializer(Class<XsDateTime> t) {
            super(t);
        }

        @Override
        public void serialize(XsDateTime value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            // Written as a plain string; the deserializer reads it back with the DATE_TIME type.
            jgen.writeString(value.toString());
        }
    }

    /**
     * JsonDeserializer for XsDateTime
     */
    static class XsDateTimeDeserializer extends StdDeserializer<XsDateTime> {
        XsDateTimeDeserializer() {
            this(null);
        }

        XsDateTimeDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public XsDateTime deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            // textValue() is null for non-textual nodes, so a number or object here reaches
            // fromString as null.
            JsonNode node = (JsonNode) jp.getCodec().readTree(jp);
            String dateTimeString = node.textValue();

            return XsDateTime.fromString(XsDateTime.XsDateTimeType.DATE_TIME, dateTimeString);
        }
    }

    private final com.fasterxml.jackson.databind.ObjectMapper objectMapper;

    private ObjectMapper() {
        objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
        // Unknown properties are skipped instead of failing the whole read.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Only non-private fields are mapped; getters, setters and creators are ignored, so
        // renaming a field changes the JSON name.
        objectMapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NON_PRIVATE);
        SimpleModule module = new SimpleModule();
        module.addSerializer(XsDateTime.class, new XsDateTimeSerializer());
        module.addDeserializer(XsDateTime.class, new XsDateTimeDeserializer());
        objectMapper.registerModule(module);
    }

    /**
     * Returns the internal Jackson ObjectMapper instance. Use only when the API does not provide the tweaks you need.
     *
     * @deprecated exposes the internal Jackson mapper of the default instance
     */
    @Deprecated
    public static com.fasterxml.jackson.databind.ObjectMapper getJacksonObjectMapper() {
        // Changes to this mapper affect every static helper in this class.
        return defaultObjectMapper.objectMapper;
    }

    /**
     * Converts json to a POJO.
     */
    public static <T> T jsonToPOJO(String json, Class<T> pojoClass) {
        return defaultObjectMapper.fromJSON(json, pojoClass);
    }

    /**
     * Converts POJO to JSON.
     */
    public static String pojoToJSON(Object pojo) {
        return defaultObjectMapper.toJSON(pojo);
    }

    /**
     * Converts object of one type to POJO class of another type.
     */
    public static <T> T convertPOJO(Object fromObject, Class<T> toClass) {
        return defaultObjectMapper.convert(fromObject, toClass);
    }

    /**
     * Create new <code>ObjectMapper</code> instance.
     *
     * @return new instance.
     */
    public static ObjectMapper newMapper() {
        // Same configuration as the shared instance but separate, so tweaks made through
        // getJacksonMapper() stay local.
        return new ObjectMapper();
    }

    /**
     * Returns the internal Jackson ObjectMapper instance. Use only when the API does not provide the tweaks you need.
     */
    public com.fasterxml.jackson.databind.ObjectMapper getJacksonMapper() {
        return objectMapper;
    }

    /**
     * Converts json to a POJO.
     */
    public <T> T fromJSON(String json, Class<T> pojoClass) {
        try {
            return objectMapper.readValue(json, pojoClass);
        } catch (Exception e) {
            // The message includes the full JSON input.
            throw new RuntimeException(
                    "Failed to convert JSON to POJO class " + pojoClass.getName() + ": " + e.getMessage() + ", json: "
                            + json, e);
        }
    }

    /**
     * Converts POJO to JSON.
     */
    public String toJSON(Object pojo) {
        try {
            return objectMapper.writeValueAsString(pojo);
        } catch (Exception e) {
            throw new RuntimeException(
                    "Failed to convert POJO class " + pojo.getClass().getName() + " to JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Converts an object to a target POJO class.
     */
    public <T> T convert(Object fromObject, Class<T> toClass) {
        try {
            return objectMapper.convertValue(fromObject, toClass);
        } catch (Exception e) {
            throw new RuntimeException(
                    "Failed to convert object " + fromObject.getClass().getName() + " to POJO class " + toClass.getName()
                            + ": " + e.getMessage(), e);
        }
    }
}
