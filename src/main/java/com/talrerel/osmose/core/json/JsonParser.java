/*
 * Lenient parser that turns JSON text into a JsonNode tree by scanning the string rather than by a
 * grammar. parse first runs the input through a regex tokenizer. parseChildren then repeatedly
 * reads an optional name up to ':' and then a value. A brace or bracket block is cut out by
 * counting openers and closers and parsed recursively, and anything else is an attribute read up
 * to the next ','. The helpers return a Pair of next offset and text, where null text means
 * nothing was read; surrounding quotes are removed by unquote, and bare null attributes are
 * dropped.
 */
package com.talrerel.osmose.core.json;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.RegexExtractor;

import java.util.List;

/**
 * Provides a loose json parser, that tolerates erroneous json
 * (e.g. bad escaping).
 */
public final class JsonParser {

  /**
   * Matches a double-quoted string with backslash escapes, a single-quoted string, or any one
   * non-whitespace character, so unquoted whitespace matches no alternative.
   */
  private static final RegexExtractor tokenizer = new RegexExtractor(
      "\"(\\\\.|[^\"])*\"|'[^']*'|[\\S\"']");

  /**
   * Parse json into a node tree.
   * @param json the json to parse.
   * @return a {@link JsonNode}.
   */
  public static JsonNode parse(final String json) {
    final StringBuilder out = new StringBuilder(json.length());
    tokenizer.appendMatches(json, out);
    final List<JsonNode> children = parseChildren(out.toString());
    // A single top-level value is returned as is: {"a":1} yields one unnamed OBJECT node whose
    // child is attribute a with value 1.
    if (children.size() == 1) {
      return children.get(0);
    }
    if (children.isEmpty()) {
      // When nothing is parsed, the result is an attribute with empty name and value rather than
      // null.
      return JsonNode.attribute("", "");
    }
    // Several top-level values are wrapped in one unnamed object.
    return JsonNode.object(null, children);
  }

  private static List<JsonNode> parseChildren(final String json) {
    final List<JsonNode> children = Lists.newArrayList();
    int offset = 0;
    while (true) {
      final Token token;
      if (offset >= json.length()) {
        token = null;
      } else {
        // The name is the text before ':'; a value starting with '[' or '{', or text with no ':'
        // outside quotes, gives a null name and leaves offset unchanged, which is how array
        // elements get null names.
        final Pair<Integer, String> nameValue = readToken(json, offset, ':', false);
        offset = nameValue.first;
        final ValueType type;
        final Pair<Integer, String> valueValue;
        // The first character after the name picks the kind: a block for a brace or bracket, an
        // attribute for anything else.
        switch (json.charAt(offset)) {
          case '{':
            type = ValueType.OBJECT;
            valueValue = readBlock(json, offset, '{', '}');
            break;
          case '[':
            type = ValueType.ARRAY;
            valueValue = readBlock(json, offset, '[', ']');
            break;
          default:
            type = ValueType.ATTR;
            valueValue = readToken(json, offset, ',', true);
            if (valueValue.second == null) {
              // an attribute with a null value is skipped
              offset = valueValue.first;
              continue;
            }
            break;
        }
        // unquote leaves bare and single-quoted text unchanged, so only double-quoted names and
        // values lose their quotes.
        final String name = unquote(nameValue.second);
        final String value = unquote(valueValue.second);
        token = new Token(name, type, value, valueValue.first);
      }
      // Running out of input is the only normal way out of the loop.
      if (token == null) {
        return children;
      }
      switch (token.type) {
        case ATTR:
          children.add(JsonNode.attribute(token.name, token.value));
          break;
        case ARRAY:
          final String elName = token.name;
          // Array content goes through this same routine; elements without a ':' get null names,
          // which JsonNode.asArray relies on.
          final List<JsonNode> elements = parseChildren(token.value);
          children.add(new JsonNode(
              JsonNode.NodeType.ARRAY, elements, elName, null));
          break;
        case OBJECT:
          children.add(JsonNode.object(
              token.name, parseChildren(token.value)));
          break;
        default:
          throw new IllegalArgumentException("Unsupported json type"
                                             + " : "
                                             + token.type);
      }
      // next already points past the value's trailing separator, if there is one.
      offset = token.next;
    }
  }

  /**
   * Return the next token.
   * @param json       The complete json.
   * @param offset     The current offset within json where to start looking.
   * @param endChar    A character that ends the token.
   * @param allowBare  If true, we allow bare character sequences to
   *                   match.
   * @return the next token.
   */
  private static Pair<Integer, String> readToken(
      final String json,
      final int offset,
      final char endChar,
      final boolean allowBare) {
    int i;
    Pair<Integer, String> out;
    // The first character picks the branch: a quoted string, a block opener (which yields no
    // token), or bare text.
    switch (json.charAt(offset)) {
      case '"':
        boolean stringMode = true;
        i = offset + 1;
        // Scans to the first unescaped quote, leaving i one past it.
        while (i < json.length() && stringMode) {
          if (json.charAt(i) == '"' && !isEscaped(json, i)) {
            stringMode = false;
          }
          i++;
        }
        // res tells whether endChar directly follows the closing quote; reading a name from "a":1
        // gives i=3 with ':' at 3, so the result is (4, "\"a\"") with the quotes still on.
        final boolean res = i < json.length()
                            && json.charAt(i) == endChar;
        if (allowBare || res) {
          out = new Pair<>(
              (res ? i + 1 : i), json.substring(offset, i));
        } else {
          // When bare text is not allowed and no endChar follows, as with an array element "x",
          // there is no name and the offset is unchanged, so the caller rereads the same text as a
          // value.
          out = new Pair<>(offset, null);
        }
        break;
      case '[':
      case '{':
        // A block has no name of its own; the caller reads it with readBlock from the same offset.
        out = new Pair<>(offset, null);
        break;
      default:
        boolean endFound = false;
        // onString is true outside double quotes and flips at each unescaped quote, so a ','
        // inside x"a,b" is not taken as the end.
        boolean onString = true;
        i = offset;
        while (i < json.length()) {
          if (!isEscaped(json, i)) {
            final char c = json.charAt(i);
            if (c == '"') {
              onString ^= true;
            }
            if (onString && c == endChar) {
              endFound = true;
              break;
            }
          }
          i++;
        }
        if (endFound) {
          // The end character is consumed: for 12,3 the result is (3, "12").
          out = new Pair<>(
              i + 1, json.substring(offset, i));
        } else if (allowBare) {
          // allowBare lets the last attribute run to the end of the input when no trailing comma
          // follows.
          out = new Pair<>(json.length(),
              json.substring(offset, json.length()));
        } else {
          out = new Pair<>(offset, null);
        }
        // Only this bare-text branch maps the word null to a null token; a quoted "null" stays a
        // string.
        if ("null".equals(out.second)) {
          out.second = null;
        }
        break;
    }
    return out;
  }

  /**
   * Return the next block.
   * @param json     json.
   * @param offset   current offset within json where to start from.
   * @param openCh   character that opens the block.
   * @param closeCh  character that closes the block.
   * @return the next json code block.
   */
  private static Pair<Integer, String> readBlock(
      final String json,
      final int offset,
      final char openCh,
      final char closeCh) {
    if (json.charAt(offset) != openCh) {
      throw new IllegalArgumentException("Trying to read content but "
                                         + "first character does not match ! ");
    }
    // depth counts openers and end counts closers, starting with the opener at offset; the scan
    // stops once they are equal, with i one past the matching closer, and ignores characters
    // inside unescaped double quotes.
    int depth = 1;
    int end = 0;
    int i = offset + 1;
    boolean outside = true;
    while (i < json.length() && (depth > end)) {
      if (!isEscaped(json, i)) {
        final char c = json.charAt(i);
        if (c == '"') {
          outside ^= true;
        }
        if (outside) {
          if (c == openCh) {
            depth++;
          } else if (c == closeCh) {
            end++;
          }
        }
      }
      i++;
    }
    // The input ran out before the openers and closers balanced.
    if (depth > end) {
      throw new IllegalArgumentException("Malformed json : did not find"
                                         + " matching end character");
    }
    if (offset == i) {
      return new Pair<>(offset, null);
    } else {
      // For [1,2],x at 0 the closer is at 4 and i=5, so the content is 1,2 and the next offset is
      // 6, one past the character after the closer; min keeps the offset within the string when
      // the block ends the input.
      return new Pair<>(
          Math.min(i + 1, json.length()),
          json.substring(offset + 1, i - 1));
    }

  }

  /**
   * Looks only at the single preceding character, so any character right after a backslash counts
   * as escaped; offset 0 is never escaped.
   */
  private static boolean isEscaped(
      final String json,
      final int offset) {
    final int escapeOffset = offset - 1;
    return (escapeOffset >= 0
            && json.charAt(escapeOffset) == '\\');
  }

  /**
   * Strips surrounding double quotes and drops each backslash, keeping the next character as it
   * is: "a\"b" becomes a"b, and \n becomes n. If an unescaped quote appears inside, as in "a","b",
   * the text is returned unchanged with its quotes; null and single-quoted text pass through.
   */
  private static String unquote(final String value) {
    final int len;
    String out = value;
    // Requiring length above 1 keeps a lone quote from counting as both the opening and the
    // closing quote.
    if (out != null && out.startsWith("\"") && out.length() > 1
        && out.endsWith("\"")) {
      final StringBuilder buffer = new StringBuilder(out.length());
      boolean skip = false;
      boolean res = true;
      len = out.length();
      for (int i = 1; i < len - 1; i++) {
        final char c = out.charAt(i);
        if (skip) {
          skip = false;
        } else {
          if (c == '\\') {
            skip = true;
          } else if (c == '"') {
            res = false;
          }
        }
        if (!skip) {
          buffer.append(c);
        }
      }
      if (res) {
        out = buffer.toString();
      }
    }
    return out;
  }

  /**
   * One parsed entry: value holds the attribute text or the raw inner text of a block, and next is
   * the offset where the following entry begins.
   */
  private static final class Token {

    private final String name;
    private final ValueType type;
    private final String value;
    private final int next;

    private Token(
        final String name,
        final ValueType type,
        final String value,
        final int next) {
      this.name = name;
      this.type = type;
      this.value = value;
      this.next = next;
    }
  }

  /**
   * The value kinds the scanner tells apart, mapped onto JsonNode.NodeType when nodes are built.
   */
  private enum ValueType {
    ATTR, ARRAY, OBJECT
  }
}
