package com.evtator.support.json;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
  * Readonly json reader operating on a byte buffer.
  */
public class BJson implements Cloneable, JsonString {
   /**
    * Byte offset of the first byte of the current value, or of ']' or '}' once the open container
    * has no more elements.
    */
   private int position;
   private int stackPointer = 0;
   /**
    * Stack of container entry points. An array pushes one slot holding the position of its '['. An
    * object pushes two: stack[stackPointer - 2] holds the current key position (or the closing '}'
    * once exhausted), and stack[stackPointer - 1] holds the position of its '{'. The top slot is
    * always a container start.
    */
   private int[] stack = null;

   private byte[] json;
   
   /**
    * Types of json data values
    */
   public enum TYPE {
      NULL,
      BOOLEAN,
      STRING,
      NUMBER,
      ARRAY,
      OBJECT,
      END_OF_CONTAINER, /// denotes the end of an array or an object (returned for empty containers)
   }
   
   /**
    * Creates a new json reader for the byte array.
    *
    * @param json  byte array with json encoded text
    */
   public BJson(byte[] json) {
      init(json);
   }

   /**
    * Creates a new json reader for the string.
    *
    * @param json  string with json encoded text
    */
   public BJson(String json) {
      // All positions are byte offsets into the UTF-8 encoding, not char indexes.
      init(json.getBytes(StandardCharsets.UTF_8));
   }

   /**
    * Creates a copy of the given reader sharing the same json bytes.
    *
    * @param other  reader to copy position and stack from
    */
   public BJson(BJson other) {
      json = other.json;
      position = other.position;
      stackPointer = other.stackPointer;
      // Only the used part of the stack is copied, into an array of the same capacity. An empty
      // stack stays null until the first enter().
      if (stackPointer > 0) {
         stack = new int[other.stack.length];
         System.arraycopy(other.stack, 0, stack, 0, stackPointer);
      }
   }
   
   @Override @SuppressWarnings("squid:S2975")
   public BJson clone() {
      return new BJson(this);
   }
   
   @Override
   public String toString() {
      // Covers the whole current value including nested containers. On ']' or '}' measureValue
      // throws.
      int length = measureValue(position);
      return new String(json, position, length, StandardCharsets.UTF_8);
   }

   /**
    * Returns an array with the bytes of the current value
    * @return copy of the bytes of the current value
    */
   public byte[] getBytes() {
      int length = measureValue(position);
      byte[] copy = new byte[length];
      System.arraycopy(json, position, copy, 0, length);
      return copy;
   }
   
   /**
    * Raw json data as a string
    *
    * @return the json data/key string
    */
   public String getRawString() {
      // TODO stay away from strings/String from bytes if not necessary
      return new String(getBytes(), StandardCharsets.UTF_8);
   }
   
   /**
    * Returns the type of node the reader stands on
    * 
    * @return  node type
    */
   public TYPE getType() {
      return getType(position);
   }

   /**
    * Checks if the current node is of type null
    * 
    * @return  true, if the current node is of type null, false otherwise
    */
   public boolean isNull() {
      return getType(position) == TYPE.NULL;
   }

   /**
    * Checks if the current node is a boolean value
    * 
    * @return  true, if the current node is of type true or false, false otherwise
    */
   public boolean isBoolean() {
      return getType(position) == TYPE.BOOLEAN;
   }

   /**
    * Checks if the current node is a string
    * 
    * @return  true, if the current node is of type string, false otherwise
    */
   public boolean isString() {
      return getType(position) == TYPE.STRING;
   }

   /**
    * Checks if the current node is a numeric value
    * 
    * @return  true, if the current node is of type number, false otherwise
    */
   public boolean isNumber() {
      return getType(position) == TYPE.NUMBER;
   }

   /**
    * Checks if the current node is an array
    * 
    * @return  true, if the current node is of type array, false otherwise
    */
   public boolean isArray() {
      return getType(position) == TYPE.ARRAY;
   }

   /**
    * Checks if the current node is an object
    * 
    * @return  true, if the current node is of type object, false otherwise
    */
   public boolean isObject() {
      return getType(position) == TYPE.OBJECT;
   }

   /**
    * Checks if the current node is the end of an array or object
    * 
    * @return  true, if the current node is of type end of container, false otherwise
    */
   public boolean isEndOfContainer() {
      return getType(position) == TYPE.END_OF_CONTAINER;
   }

   /**
    * Return the value of the current type element as a boolean. 
    * </br>
    * Associated to TYPE.BOOLEAN and TYPE.STRING only!
    * 
    * @return the boolean value
    */
   public boolean getBooleanValue() {
      switch (getType()) {
         case BOOLEAN:
            // Only the first byte is checked: 't' reads as true, 'f' as false.
            return (json[position] == 't');
         case STRING:
            // Boolean.parseBoolean yields true only for "true" in any case. Any other string gives
            // false, not an error.
            return Boolean.parseBoolean(decodeString(position));
         default:
            throw new RuntimeException("Cannot convert "+getType()+" to boolean");
      }
   }

   /**
    * Return the value of the current type element as a double. 
    * </br>
    * Associated to TYPE.NUMBER and TYPE.STRING only!
    * 
    * @return the double value
    */
   public double getDoubleValue() {
      switch (getType()) {
         case STRING:
            return Double.parseDouble(decodeString(position));
         case NUMBER:
            // measureNumber does not check the order of characters, so malformed text such as
            // "1-2" is rejected here by the parse call.
            int len = measureNumber(position);
            try {
               return Double.parseDouble(new String(json, position, len, "ASCII"));
            } catch (UnsupportedEncodingException e) {
               throw new RuntimeException(e);
            }
         default:
            throw new RuntimeException("Cannot convert "+getType()+" to double");
      }
   }

   /**
    * Return the value of the current type element as a long. 
    * </br>
    * Associated to TYPE.NUMBER and TYPE.STRING only!
    * 
    * @return the long value
    */
   public long getLongValue() {
      switch (getType()) {
         case STRING:
            return Long.parseLong(decodeString(position));
         case NUMBER:
            // Fractions and exponents, e.g. "1.5" or "1e3", make parseLong throw
            // NumberFormatException.
            int len = measureNumber(position);
            try {
               return Long.parseLong(new String(json, position, len, "ASCII"));
            } catch (UnsupportedEncodingException e) {
               throw new RuntimeException(e);
            }
         default:
            throw new RuntimeException("Cannot convert "+getType()+" to long");
      }
   }

   /**
    * Return the value of the current type element as a string. 
    * </br>
    * Associated to TYPE.BOOLEAN, TYPE.NUMBER, TYPE.STRING and TYPE.NULL
    * 
    * @return the string value, null if getType() returns TYPE.NULL
    */
   public String getStringValue() {
      switch (getType()) {
         case BOOLEAN:
         case NUMBER:
            // Numbers are returned as written, e.g. "1e3" stays "1e3".
            int len = measureValue(position);
            try {
               return new String(json, position, len, "ASCII");
            } catch (UnsupportedEncodingException e) {
               throw new RuntimeException(e);
            }
         case STRING:
            return decodeString(position);
         case NULL:
            return null;
         default:
            throw new RuntimeException("Cannot convert "+getType()+" to string");
      }
   }

   /**
    * Compares the value of the current type element to the string. 
    * </br>
    * Associated to TYPE.BOOLEAN, TYPE.NUMBER and TYPE.STRING only!
    * 
    * @param value  string to check with
    * @return the result of comparison
    */
   public boolean compareStringValue(String value) {
      switch (getType()) {
         case BOOLEAN:
         case NUMBER:
            int len = measureValue(position);
            try {
               return new String(json, position, len, "ASCII").equals(value);
            } catch (UnsupportedEncodingException e) {
               throw new RuntimeException(e);
            }
         case STRING:
            return decodeString(position).equals(value);
         default:
            throw new RuntimeException("Cannot convert "+getType()+" to string");
      }
   }

   /**
    * Return the key of the current object element as a string.
    * 
    * @return the keystring that describes the current property. 
    * 
    */
   public String getPropertyKey() {
      // Only when the top slot is an object start does stack[stackPointer - 2] hold a key
      // position.
      if (stackPointer == 0 || getType(stack[stackPointer - 1]) != TYPE.OBJECT)
         throw new RuntimeException("Not in object");
      if (getType(stack[stackPointer-2]) == TYPE.END_OF_CONTAINER)
         throw new RuntimeException("End of object");
      return decodeString(stack[stackPointer - 2]);
   }

   /**
    * Compares the key of the current object element to the string. 
    * 
    * @param key  key to check with
    * @return the result of comparison
    */
   public boolean comparePropertyKey(String key) {
      if (stackPointer == 0 || getType(stack[stackPointer - 1]) != TYPE.OBJECT)
         throw new RuntimeException("Not in object");
      if (getType(stack[stackPointer-2]) == TYPE.END_OF_CONTAINER)
         throw new RuntimeException("End of object");
      return decodeString(stack[stackPointer - 2]).equals(key);
   }

   /**
    * Enters the current array or object structure.
    */
   public void enter() {
      switch (getType()) {
         case ARRAY:
            ensureStack(1);
            // The array start is pushed before moving, so exit() can return to '['.
            stack[stackPointer++] = position;
            ++position;
            // An empty array leaves position on ']', so hasNext() is false at once.
            position = nextArrayElement(position);
            break;
            
         case OBJECT:
            ensureStack(2);
            stackPointer+=2;
            stack[stackPointer - 1] = position;
            ++position;
            position = nextPropertyKey(position); // leaves position at first non whitespace char
            stack[stackPointer-2] = position;
            // For an empty object, key slot and position both stay on '}'.
            if (getType(position) != TYPE.END_OF_CONTAINER) {
               // Skips the key and the ':' so position lands on the first value. The key is read
               // later through the key slot.
               position += measureString(position);
               position = nextPropertyValue(position);
            }
            break;

         default:
            throw new RuntimeException("Can not enter scalar type");
      }
      
   }

   /**
    * Check if the opened array or object has another element
    *  
    * @return true if there is an untouched element, false otherwise
    */
   public boolean hasNext() {
      if (stackPointer == 0)
         throw new RuntimeException("Not in container");
      return (getType() != TYPE.END_OF_CONTAINER);
   }

   /**
    * Skip to the next element of the currently open array or object.
    * 
    */
   public void next() {
      if (stackPointer == 0)
         throw new RuntimeException("Not in container");
      
      // Dispatches on the container start, since the current value may be of any type.
      switch (getType(stack[stackPointer - 1])) {
         case ARRAY:
            // At the end of a container next() leaves position unchanged.
            if (!hasNext())
               return;
            position += measureValue(position);
            position = nextArrayElement(position);
            break;
            
         case OBJECT:
            if (!hasNext())
               return;
            position += measureValue(position);
            position = nextPropertyKey(position); // leaves position at first non whitespace char
            // If this lands on '}', the key slot and position both stay there and the value step
            // below is skipped.
            stack[stackPointer-2] = position; // update key position
            if (!hasNext())
               return;
            position += measureString(position);
            position = nextPropertyValue(position);
            break;

         default:
            throw new RuntimeException("Can not enter scalar type");
      }
   }

   /**
    * Exits the current object or array.
    * </br></br>
    * If the current position is not within an array or object and exception is thrown.
    * 
    */
   public void exit() {
      if (stackPointer == 0)
         throw new RuntimeException("Not in container");
      
      // After exit the reader stands on the container's opening byte again, and the parent's
      // next() skips the container as a whole.
      switch (getType(stack[stackPointer - 1])) {
         case ARRAY:
            // reset to array start (not end since we may not yet have found the end)  
            position = stack[--stackPointer];
            return;
            
         case OBJECT:
            // reset to object start (not end since we may not yet have found the end)  
            position = stack[stackPointer - 1];
            stackPointer -= 2;
            return;
      }
   }

   /**
    * Search and open the specified property of the current object. 
    * 
    * @param key  name of the property
    * @return true, if the property was found, false otherwise
    */
   public boolean seekProperty(String key) {
      if (getType() != TYPE.OBJECT)
         throw new RuntimeException("Not an object");

      // The reader is left inside the object either way: on the found value, or on '}' when the
      // key is absent. The caller has to exit() in both cases. With duplicate keys the first match
      // wins.
      enter();
      while (hasNext()) {
         if (comparePropertyKey(key))
            return true;

         next();
      }
      
      return false;
   }

   /**
    * Search and open the specified element of the current array. 
    * 
    * @param idx  index of the array element (0-based)
    * @return true, if the array element was found, false otherwise (end of array reached)
    */
   public boolean seekElement(int idx) {
      if (getType() != TYPE.ARRAY)
         throw new RuntimeException("Not an array");
      if (idx < 0)
         throw new RuntimeException("Negative array index");

      enter();
      while (hasNext()) {
         // idx counts down once per element, so idx 2 returns true on the third element. On false
         // the reader is inside the array on ']'.
         if (idx-- == 0)
            return true;
         
         next();
      }
      
      return false;
   }

   private void init(byte[] json) {
      this.json = json;
      
      // measureWS returns a count, which equals the offset here because it starts at 0. Zero bytes
      // or only whitespace are rejected.
      position = measureWS(0);
      if (position >= json.length)
         throw new RuntimeException("Empty expression");
   }

   private int measureWS(int position) {
      int start = position;
      while (position < json.length) {
         byte b = json[position];
         // Only space, tab, LF and CR count as whitespace.
         if (b != ' '  && b != '\t' && b != '\n'  && b != '\r') {
            break;
         }
         ++position;
      }
      return position - start;
   }

   private int measureValue(int position) {
      switch (getType(position)) {
         case BOOLEAN:
            return measureBoolean(position);
         case STRING:
            return measureString(position);
         case NUMBER:
            return measureNumber(position);
         case NULL:
            return measureNull(position);
         case ARRAY:
            return measureArray(position);
         case OBJECT:
            return measureObject(position);
         default:
            throw new RuntimeException("Unsupported value type: " + getType(position));
      }
   }

   private int measureNull(int position) {
      // The bytes are not checked; four is the length of "null".
      return 4;
   }

   private int measureBoolean(int position) {
      // "true" has four bytes, "false" five.
      return (json[position] == 't')? 4 : 5;
   }

   private int measureString(int position) {
      int start = position;
      ++position;
      while (position < json.length) {
         switch (json[position]) {
            case '\"':
               return ++position - start;
            case '\\':
               ++position;
               if (json[position] == 'u') {
                  position += 4;
               }
         }
         ++position;
      }
      throw new RuntimeException("Unterminated String");
   }

   private String decodeString(int position) {
      ++position;
      int start = position;
      while (position < json.length) {
         switch (json[position]) {
            case '\"':
               try {
                  return new String(json, start, position - start, "UTF-8");
               } catch (UnsupportedEncodingException e) {
                  throw new RuntimeException(e);
               }
            case '\\':
               // At the first backslash decoding switches to a byte buffer. Strings without
               // escapes are decoded straight from json.
               return decodeEscapedString(start, position);
         }
         ++position;
      }
      throw new RuntimeException("Unterminated String");
   }

   private String decodeEscapedString(int start, int position) {
      int ti = position - start;
      // The buffer size comes from the escaped length. measureString(position - 1) spans from the
      // byte before the first backslash through the closing quote. The 3 removes three bytes: that
      // preceding byte (already in ti, or the opening quote), the closing quote, and at least one
      // byte saved by the first escape. Example for the content a\nb: ti = 1, measureString gives
      // 5, so 1 + 5 - 3 = 3 bytes for 'a', newline and 'b'.
      byte[] target = new byte[ti + measureString(position - 1) - 3]; // - the two quotes cc and the closing escape char
      if (ti > 0) {
         System.arraycopy(json, start, target, 0, ti);
      }
      while (position < json.length) {
         switch (json[position]) {
            case '\"':
               return new String(target, 0, ti, StandardCharsets.UTF_8);

            case '\\':
               ++position;
               switch (json[position]) {
                  case 'b':
                     target[ti++] = 8;
                     ++position;
                     continue;
                  case 'f':
                     target[ti++] = 12;
                     ++position;
                     continue;
                  case 'n':
                     target[ti++] = '\n';
                     ++position;
                     continue;
                  case 'r':
                     target[ti++] = '\r';
                     ++position;
                     continue;
                  case 't':
                     target[ti++] = '\t';
                     ++position;
                     continue;
                  case '\\':
                     target[ti++] = '\\';
                     ++position;
                     continue;
                  case '/':
                     target[ti++] = '/';
                     ++position;
                     continue;
                  case '\"':
                     target[ti++] = '\"';
                     ++position;
                     continue;

                  case 'u':
                     ++position;
                     byte[] utf8;
                     try {
                        char c = (char) Integer.parseInt(new String(json, position, 4, "ASCII"), 16);
                        position += 4;
                        String s = String.valueOf(c);
                        if (Character.isHighSurrogate(c) && position + 6 <= json.length && json[position] == '\\' && json[position + 1] == 'u') {
                           char low = (char) Integer.parseInt(new String(json, position + 2, 4, "ASCII"), 16);
                           if (Character.isLowSurrogate(low)) {
                              s = new String(new char[] { c, low });
                              position += 6;
                           }
                        }
                        utf8 = s.getBytes(StandardCharsets.UTF_8);
                     } catch (NumberFormatException e) {
                        throw new RuntimeException(e);
                     } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                     }
                     for (byte b : utf8) {
                        target[ti++] = b;
                     }
                     continue;
               }
         }
         target[ti++] = json[position];
         ++position;
      }
      throw new RuntimeException("Unterminated String");
   }

   private int measureNumber(int position) {
      // accepts digits, signs, decimal point and exponent characters
      int start = position; 
      while (position < json.length) {
         // Stops at the first byte that cannot be part of a number, such as ',', ']', '}' or
         // whitespace.
         switch (json[position]) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5': 
            case '6':
            case '7':
            case '8':
            case '9':
            case '.':
            case 'e':
            case 'E':
            case '-':
            case '+':
               ++position;
               continue;
         }
         break;
      }
      return position - start;
   }

   private int measureArray(int position) {
      int start = position;
      ++position;
      
      for (;;) {
         // Each pass skips whitespace and at most one comma, stopping on the next element or on
         // ']'.
         position = nextArrayElement(position);

         if (getType(position) == TYPE.END_OF_CONTAINER)
            break;
         
         position += measureValue(position); // go to next element
      }
      // position is on ']' here, since nextArrayElement already skipped whitespace.
      ++position; // jumpover ]
  
      return position - start;
   }

   private int nextArrayElement(int position) {
      // assuming we are on index position of an array 
      position += measureWS(position);       // jump over ws
      switch (json[position]) {
         case ',':
            ++position;
            position += measureWS(position); // jump over ws
            break;
         case ']':
            break;
         default:
            break;
      }
      return position;
   }

   private int measureObject(int position) {
      int start = position;
      ++position;
      for (;;) {
         position = nextPropertyKey(position);
         
         if (getType(position) == TYPE.END_OF_CONTAINER)
            break;
         
         position += measureString(position); // measure key

         // position on ':'
         position = nextPropertyValue(position);

         position += measureValue(position);  // go to next property
      }
      
      // nextPropertyKey already skipped whitespace, so position is normally on '}' here.
      position += measureWS(position);        // measure white space
      ++position;                             // jumpover }
  
      return position - start;
   }

   private int nextPropertyKey(int position) {
      // assuming we are on index position of a property key or an opening '{'/empty object 
      position += measureWS(position);       // jump over ws
      switch (json[position]) {
         case ',':
            ++position;
            position += measureWS(position); // jump over ws
            break;
         case '}':
            break;
      }
      return position;
   }

   private int nextPropertyValue(int position) {
      // assuming we are on index position of a property key's closing '"'
      position += measureWS(position);       // jump over ws
      // Called with position just past the key's closing quote. The byte after the whitespace is
      // taken as ':' without a check.
      ++position;                            // jumpover ':'
      position += measureWS(position);       // jump over ws
      return position;
   }

   private TYPE getType(int position) {
      // The first byte alone decides the type. Any other byte, e.g. '+' or '.', gives "Unknown
      // type".
      switch (json[position]) {
         case '\"':
            return TYPE.STRING;
         case '{':
            return TYPE.OBJECT;
         case '[':
            return TYPE.ARRAY;
         case ']':
         case '}':
            return TYPE.END_OF_CONTAINER;
         case '-':
         case '0':
         case '1':
         case '2':
         case '3':
         case '4':
         case '5': 
         case '6':
         case '7':
         case '8':
         case '9':
            return TYPE.NUMBER;
         case 'n':
            return TYPE.NULL;
         case 't':
         case 'f':
            return TYPE.BOOLEAN;
      }
      throw new RuntimeException("Unknown type");
   }

   private static final int STACK_INCREMENT = 32;
   
   private void ensureStack(int required) {
      int length = stack == null ? 0 : stack.length;
      // Grows by at least STACK_INCREMENT slots. Example: a null stack becomes 32 slots on the
      // first enter(); with 31 used and an object needing 2, it becomes 64. Only used slots are
      // copied.
      if (length - stackPointer < required) {
         if (required < STACK_INCREMENT)
            required = STACK_INCREMENT;
         int[] newStack = new int[length + required];
         if (length > 0) {
            System.arraycopy(stack, 0, newStack, 0, stackPointer);
         }
         stack = newStack;
      }
   }
   
   /**
    * Compares the current JSON structure with the given one for equality regarding type, key name (objects only) and value (numeric: dep. on decimal point int vs. double, all else literally, except object property values). 
    * @param other  JsonReader that describes the json string to compare with (positioned at the elements opening character ([,{,")). In the meantime the parameter object is modified (not position and stack of the original object)! Use non-destructive BJson.clone() on the original object if necessary.
    * @return true of the json structures are the same
    */
   public boolean equalsToJson(BJson other) {
      return equalsToJson(other, null);
   }

   /**
    * Compares the current JSON structure with the given one for equality regarding type, key name (objects only) and value (numeric: dep. on decimal point int vs. double, all else literally, except object property values). 
    * @param other  JsonReader the json string to compare with (at the elements opening character ([,{,")). Positioned at the same element on return (other.position == this.position).
    * @param notEqualInfo  gets filled with a better description for inequality
    * @return true of the json structures are the same
    */
   public boolean equalsToJson(BJson other, StringBuilder notEqualInfo) {
      // Holds both readers and the mismatch text. sameJsons recurses with the same two readers
      // moved in step.
      class EqualJsons {
         BJson ljson;
         BJson rjson;
         StringBuilder lhsInfo = null;
         StringBuilder rhsInfo = null;

         EqualJsons(BJson ljson, BJson rjson, boolean gatherInfos) {
            this.ljson = ljson;
            this.rjson = rjson;
            if (gatherInfos) {
               lhsInfo = new StringBuilder();
               rhsInfo = new StringBuilder();
            }
         }

         boolean sameJsons() { 
            if (ljson.getType() != rjson.getType()) { 
               appendInfos(" (type:").appendLRInfos(BJson.this.getType().name().toLowerCase(), rjson.getType().name().toLowerCase()).appendInfos(")");
               return false; 
            } else { 
               switch (ljson.getType()) { // for containing types we check the contained items recursively, for scalar values we check the terminal fields. 
                  case BOOLEAN: {
                     boolean result = ljson.getBooleanValue() == rjson.getBooleanValue(); 
                     if (!result)
                        appendInfos(" (=").appendLRInfos(ljson.getBooleanValue(), rjson.getBooleanValue()).appendInfos(")");
                     return result;
                  } 
                  case STRING: {
                     boolean result = ljson.getStringValue().equals(rjson.getStringValue());
                     if (!result)
                        appendInfos(" (=\"").appendLRInfos(ljson.getStringValue(), rjson.getStringValue()).appendInfos("\")");
                     return result;
                  }
                  case NUMBER: {
                     // A '.' at offset 1 or 2, e.g. "1.5" or "-1.5", goes straight to double.
                     // Otherwise long is tried first. With left 1 and right 1.0, parseLong on the
                     // right throws, the exception is swallowed, and the doubles 1.0 and 1.0
                     // compare equal. "12.5" also reaches the double branch through the caught
                     // exception.
                     if (ljson.position+2 >= ljson.json.length || (ljson.json[ljson.position+1] != '.' && ljson.json[ljson.position+2] != '.')) {  // json number is not obviously real -> try as long first
                        try {
                           // first we try to compare as a long and if it does not succeed we use a double
                           boolean result = ljson.getLongValue() == rjson.getLongValue();  
                           if (!result)
                              appendInfos(" (=").appendLRInfos(ljson.getLongValue(), rjson.getLongValue()).appendInfos(")");
                           return result;
                        } catch (Exception e) { 
                           // this seems not to be a long, compare as double below
                        }
                     }
                     boolean result = ljson.getDoubleValue() == rjson.getDoubleValue();
                     if (!result)
                        appendInfos(" (=").appendLRInfos(ljson.getDoubleValue(), rjson.getDoubleValue()).appendInfos(")");
                     return result;
                  } 
                  case NULL: // a null value entered in both JsonReader
                  case END_OF_CONTAINER:
                     return true; // and an empty container has no items to compare with 
                  case ARRAY: { 
                     boolean result = true;
                     int idx = 0;

                     // Arrays are compared element by element in order. The loop stops at the end
                     // of the shorter one, and the hasNext checks below report the surplus.
                     for (ljson.enter(), rjson.enter(); ljson.hasNext() && rjson.hasNext(); ljson.next(), rjson.next(), ++idx) {
                        if (!sameJsons()) {
                           prependInfos("[" + idx + "]");
                           result = false;
                           break; 
                        }
                     }

                     if (result) {
                        if (ljson.hasNext()) { 
                           appendInfos("[" + idx + "]").appendLRInfos("", " (no such element)");
                           result = false; 
                        } else 
                           if (rjson.hasNext()) {
                              appendInfos("[" + idx + "]").appendLRInfos(" (no such element)", "");
                              result = false; 
                           }
                     }
                     // Both readers return to the array start, where they stood before the
                     // comparison.
                     ljson.exit();
                     rjson.exit();
                     return result;
                  } 
                  case OBJECT: { 
                     boolean result = true;

                     // Key order is ignored. Each left key is looked up with rjson.seekProperty,
                     // which enters the right object even on a miss, so rjson.exit() follows in
                     // both cases.
                     for (ljson.enter(); ljson.hasNext();) {
                        String propKey = ljson.getPropertyKey();
                        if (!rjson.seekProperty(propKey)) {
                           appendLRInfos("." + propKey, ".? (no field \"" + propKey + "\")");
                           result = false; 
                        } else 
                           if (!sameJsons()) {
                              prependInfos("." + propKey);
                              result = false; 
                           }
                        rjson.exit();
                        if (!result)
                           break; 
                        ljson.next();
                     }
                     ljson.exit();

                     // The second pass only checks that every right key also exists on the left.
                     // Values were already compared in the first pass.
                     if (result) {
                        for (rjson.enter(); rjson.hasNext();) {
                           String propKey = rjson.getPropertyKey();
                           result = ljson.seekProperty(propKey);
                           // seekProperty enters the left object even when the key is absent, so
                           // exit comes before the result is checked.
                           ljson.exit();
                           if (!result) {
                              appendLRInfos(".? (no field \"" + propKey + "\")", "." + propKey);
                              result = false; 
                              break; 
                           }
                           rjson.next();
                        }
                        rjson.exit();
                     }
                     return result;
                  } 
               }
               return true; // at this point in the switch statement is none of the scalar types 
            } 
         }

         EqualJsons appendInfos(String leftRightString) {
            return appendLRInfos(leftRightString, leftRightString);
         }

         EqualJsons appendLRInfos(Object lhsString, Object rhsString) {
            if (lhsInfo != null) {
               lhsInfo.append(lhsString);
               rhsInfo.append(rhsString);
            }
            return this;
         }

         EqualJsons prependInfos(String leftRightString) {
            return prependLRInfos(leftRightString, leftRightString);
         }

         EqualJsons prependLRInfos(String lhsString, String rhsString) {
            if (lhsInfo != null) {
               // The detail is appended at the deepest mismatch, and the path is prepended while
               // unwinding. Example: a number inside .a[2] gives ".a[2] (=1)".
               lhsInfo.insert(0, lhsString);
               rhsInfo.insert(0, rhsString);
            }
            return this;
         }
      };

      // lhsInfo and rhsInfo exist only when notEqualInfo is given. Otherwise the append and
      // prepend calls do nothing.
      EqualJsons equalJsons = new EqualJsons(this, other, notEqualInfo != null);
      boolean result = equalJsons.sameJsons();
      if (!result && notEqualInfo != null)
         notEqualInfo.append(equalJsons.lhsInfo).append(" != ").append(equalJsons.rhsInfo);

      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof BJson) {
         BJson other = (BJson)obj;
         // Compares raw bytes of the current values, so whitespace, key order and number spelling
         // matter here, unlike in equalsToJson.
         return Arrays.equals(getBytes(), other.getBytes());
      }
      return false;
   }

   // we only need something that is consistent with equals
   @Override
   public int hashCode() {
      return Arrays.hashCode(getBytes());
   }
}
