/*
 * Base visitor that passes each class-structure callback on to an optional delegate of the same
 * type, so subclasses override only the callbacks they care about and call super to keep the chain
 * going. The constructor fixes an API level, which must be one of seven accepted values. Several
 * callbacks compare that level against a threshold and throw UnsupportedOperationException when it
 * is lower, before anything is forwarded. Callbacks that return a sink hand back whatever the
 * delegate returns, or null when there is no delegate. The exception messages come from a table of
 * strings that a static initializer builds and decodeString decodes lazily and caches.
 */
package app.delegate;

/**
 * Base visitor that forwards every call to an optional delegate. Some calls require a minimum API
 * level and throw {@link UnsupportedOperationException} below it.
 */
public abstract class ForwardingVisitor {
  /**
   * Next visitor in the chain. It is not final, so a subclass may replace it after construction;
   * every callback reads it fresh and skips forwarding while it is null.
   */
  protected ForwardingVisitor delegate;
  /**
   * Fixed at construction and used only for the threshold checks; the checks use plain numeric
   * order, so a larger accepted value unlocks every callback that a smaller one does.
   */
  protected final int apiLevel;

  /**
   * Builds a visitor with no delegate, so until a subclass sets one, every forwarding callback
   * does nothing and every sink-returning callback returns null.
   */
  protected ForwardingVisitor(int apiLevel) throws Throwable {
    this(apiLevel, null);
  }

  protected ForwardingVisitor(int apiLevel, ForwardingVisitor delegate) throws Throwable {
    // Only these seven exact values pass; anything else, including a value that falls between two
    // accepted ones, fails here, and the message ends with the rejected level.
    if (apiLevel != 589824
        && apiLevel != 524288
        && apiLevel != 458752
        && apiLevel != 393216
        && apiLevel != 327680
        && apiLevel != 262144
        && apiLevel != 17432576) {
      throw new IllegalArgumentException(
          decodeString(-699913800 - 31696, -699913800 - 24174, (int) 53683496175863L) + apiLevel);
    }
    // Only the largest accepted value gets this extra check; it runs before apiLevel and delegate
    // are assigned below, so the validator receives this object with both fields still at their
    // defaults.
    if (apiLevel == 17432576) {
      ApiValidator.validate(this);
    }
    this.apiLevel = apiLevel;
    this.delegate = delegate;
  }

  /** The access flag 0x10000 is only accepted from API level 524288 on. */
  public void declareClass(
      int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces)
      throws Exception {
    // The level check comes before forwarding, so a rejected call never reaches the delegate.
    // Example: at level 393216 an access value with the 0x10000 bit set throws, while the same
    // call at 524288 or above is forwarded unchanged.
    if (apiLevel < 524288 && (access & 0x10000) != 0) {
      throw new UnsupportedOperationException(
          decodeString(
              -1650695580 - -(char) -12780,
              -1650695580 - -(char) -22700,
              (int) 50360142189926L));
    }
    if (delegate != null) {
      delegate.declareClass(version, access, name, signature, superName, interfaces);
    }
  }

  /**
   * Plain pass-through with no level check.
   */
  public void setSource(String file, String debug) throws Exception {
    if (delegate != null) {
      delegate.setSource(file, debug);
    }
  }

  /**
   * Returns the delegate's sink so the caller can keep feeding it. At level 327680 this throws; at
   * 393216 or higher it returns the delegate's result, or null when there is no delegate.
   */
  public AnnotationSink addAnnotation(String type, int visibility, String param)
      throws Throwable {
    if (apiLevel < 393216) {
      throw new UnsupportedOperationException(
          decodeString(-1548460980 - 14748, -1548460980 - 14706, (int) 49183218976685L));
    }
    return delegate != null ? delegate.addAnnotation(type, visibility, param) : null;
  }

  /**
   * Has no level threshold, unlike the other annotation callbacks, so it works at every accepted
   * level.
   */
  public TypeAnnotationSink addTypeAnnotationByName(String type, boolean visible)
      throws Throwable {
    return delegate != null ? delegate.addTypeAnnotationByName(type, visible) : null;
  }

  /**
   * Lowest threshold in the class: 262144 is the only accepted level that makes this throw.
   */
  public TypeAnnotationSink addTypeAnnotation(
      int reference, TypePath path, String type, boolean visible) throws Throwable {
    if (apiLevel < 327680) {
      throw new UnsupportedOperationException(
          decodeString(1203746880 + 2732, 1203746880 + 8374, (int) 5681037977591L));
    }
    return delegate != null ? delegate.addTypeAnnotation(reference, path, type, visible) : null;
  }

  /**
   * Declares no checked exceptions; the level failure is unchecked, so callers get it even without
   * a throws clause. Levels below 458752 throw before the delegate is consulted.
   */
  public void setOuterClass(String owner) {
    if (apiLevel < 458752) {
      throw new UnsupportedOperationException(
          decodeString(
              -1815843780 + -(char) -31386,
              -1815843780 + -(char) -12773,
              (int) 90445237191626L));
    }
    if (delegate != null) {
      delegate.setOuterClass(owner);
    }
  }

  /**
   * Forwards the three names unchanged at any level.
   */
  public void addInnerClass(String inner, String outer, String innerName)
      throws Exception {
    if (delegate != null) {
      delegate.addInnerClass(inner, outer, innerName);
    }
  }

  /**
   * Same as addInnerClass but also carries an access value; no level check applies.
   */
  public void addInnerType(
      String name, String outer, String simpleName, int access)
      throws Exception {
    if (delegate != null) {
      delegate.addInnerType(name, outer, simpleName, access);
    }
  }

  /**
   * Requires level 524288 or higher; at 458752 or lower it throws, and otherwise returns the
   * delegate's sink or null.
   */
  public FieldSink addFieldInfo(
      String name, String descriptor, String signature) throws Throwable {
    if (apiLevel < 524288) {
      throw new UnsupportedOperationException(
          decodeString(
              -851430720 + -(char) -12637, 851430720 + (char) -3838, (int) 104213937946885L));
    }
    return delegate != null ? delegate.addFieldInfo(name, descriptor, signature) : null;
  }

  /**
   * No level check; the constant object is forwarded as given, including null.
   */
  public FieldValueSink addFieldValue(
      int access, String name, String descriptor, String signature, Object constant)
      throws Throwable {
    return delegate != null
        ? delegate.addFieldValue(access, name, descriptor, signature, constant)
        : null;
  }

  /**
   * No level check; the exceptions array is passed through as the same reference, and the result
   * is the delegate's or null.
   */
  public RuntimeFlags addMethod(
      int access,
      String name,
      String descriptor,
      String signature,
      String[] exceptions)
      throws Throwable {
    return delegate != null
        ? delegate.addMethod(access, name, descriptor, signature, exceptions)
        : null;
  }

  /**
   * Forwards the attribute as is; declares no checked exceptions.
   */
  public void addAttribute(AttributeNode attribute) {
    if (delegate != null) {
      delegate.addAttribute(attribute);
    }
  }

  /**
   * Shares the 458752 threshold with setOuterClass.
   */
  public void setNestHost(String host) throws Exception {
    if (apiLevel < 458752) {
      throw new UnsupportedOperationException(
          decodeString(918407490 - 4994, 918407490 - 17208, (int) 54485036716250L));
    }
    if (delegate != null) {
      delegate.setNestHost(host);
    }
  }

  /**
   * Highest threshold in the class: it passes only at 589824 and at the largest accepted value,
   * 17432576.
   */
  public void addNestMember(String type) throws Exception {
    if (apiLevel < 589824) {
      throw new UnsupportedOperationException(
          decodeString(
              -1438886460 - -(char) -25420, -1438886460 - -23544, (int) 31552268605281L));
    }
    if (delegate != null) {
      delegate.addNestMember(type);
    }
  }

  /**
   * Forwards the end of the callback sequence; a subclass that overrides this must call super for
   * the delegate to be told.
   */
  public void finish() {
    if (delegate != null) {
      delegate.finish();
    }
  }

  /**
   * Filled once in the static initializer with encoded entries; decodeString reads entries from it
   * by index.
   */
  private static final String[] stringTable;
  /**
   * Holds decoded entries at the same indexes as stringTable; a null slot means that entry has not
   * been decoded yet.
   */
  private static final String[] internCache;

  static {
    String[] table = new String[8];
    int count = 0;

    // First block: chunks are XOR-decoded with seed 17; each further chunk is preceded by its length.
    String data = "                                                                                                                   ";
    int dataLength = data.length();
    // Length of the first chunk only; every later chunk takes its length from the character just
    // before it.
    int chunkLength = 16;
    int position = -1;
    while (true) {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int key;
        // The key repeats every 7 characters, so index 7 uses the same key as index 0; each key is
        // combined with the block's seed before being applied.
        switch (index % 7) {
          case 0: key = 80; break;
          case 1: key = 7; break;
          case 2: key = 79; break;
          case 3: key = 2; break;
          case 4: key = 121; break;
          case 5: key = 45; break;
          default: key = 1; break;
        }
        chars[index] = (char) (chars[index] ^ (17 ^ key));
        index++;
      } while (index < chars.length);
      table[count++] = new String(chars).intern();
      // The loop stops as soon as the position passes the end of the data; otherwise the character
      // at the new position becomes the length of the next chunk.
      if ((position += chunkLength) < dataLength) {
        chunkLength = data.charAt(position);
        continue;
      }
      break;
    }

    // Second block: same layout, seed 55.
    data = "                                                                                                                                    ";
    dataLength = data.length();
    chunkLength = 33;
    position = -1;
    while (true) {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int key;
        switch (index % 7) {
          case 0: key = 80; break;
          case 1: key = 7; break;
          case 2: key = 79; break;
          case 3: key = 2; break;
          case 4: key = 121; break;
          case 5: key = 45; break;
          default: key = 1; break;
        }
        chars[index] = (char) (chars[index] ^ (55 ^ key));
        index++;
      } while (index < chars.length);
      table[count++] = new String(chars).intern();
      if ((position += chunkLength) < dataLength) {
        chunkLength = data.charAt(position);
        continue;
      }
      break;
    }

    // Both arrays are assigned only after both blocks have been parsed, so decodeString never sees
    // a partly built table.
    stringTable = table;
    internCache = new String[8];
  }

  /**
   * Picks an entry from the XOR of its first and third arguments, decodes it once with a key taken
   * from the second and third arguments, and after that returns the cached interned result.
   */
  private static String decodeString(int maskOuter, int maskInner, int maskProduct) {
    // Only the low 16 bits of the combined value are used as the table index.
    int chosen = (maskOuter ^ maskProduct ^ 0xffffe51f) & 0xFFFF;
    // The first call for an index does the decoding; later calls skip straight to the return
    // below.
    if (internCache[chosen] == null) {
      char[] buffer = stringTable[chosen].toCharArray();
      int offset;
      // The low byte of the first encoded character selects a fixed offset from this 256-case
      // table; the default branch covers 255 and also any character whose low byte is 255.
      switch (buffer[0] & 0xFF) {
        case 0: offset = 42; break;
        case 1: offset = 183; break;
        case 2: offset = 125; break;
        case 3: offset = 45; break;
        case 4: offset = 14; break;
        case 5: offset = 81; break;
        case 6: offset = 105; break;
        case 7: offset = 60; break;
        case 8: offset = 243; break;
        case 9: offset = 2; break;
        case 10: offset = 214; break;
        case 11: offset = 140; break;
        case 12: offset = 31; break;
        case 13: offset = 27; break;
        case 14: offset = 190; break;
        case 15: offset = 169; break;
        case 16: offset = 197; break;
        case 17: offset = 36; break;
        case 18: offset = 47; break;
        case 19: offset = 191; break;
        case 20: offset = 65; break;
        case 21: offset = 204; break;
        case 22: offset = 226; break;
        case 23: offset = 46; break;
        case 24: offset = 182; break;
        case 25: offset = 209; break;
        case 26: offset = 160; break;
        case 27: offset = 174; break;
        case 28: offset = 221; break;
        case 29: offset = 153; break;
        case 30: offset = 134; break;
        case 31: offset = 32; break;
        case 32: offset = 213; break;
        case 33: offset = 16; break;
        case 34: offset = 28; break;
        case 35: offset = 158; break;
        case 36: offset = 0; break;
        case 37: offset = 206; break;
        case 38: offset = 253; break;
        case 39: offset = 62; break;
        case 40: offset = 141; break;
        case 41: offset = 185; break;
        case 42: offset = 107; break;
        case 43: offset = 124; break;
        case 44: offset = 82; break;
        case 45: offset = 224; break;
        case 46: offset = 43; break;
        case 47: offset = 20; break;
        case 48: offset = 167; break;
        case 49: offset = 120; break;
        case 50: offset = 80; break;
        case 51: offset = 89; break;
        case 52: offset = 133; break;
        case 53: offset = 202; break;
        case 54: offset = 179; break;
        case 55: offset = 157; break;
        case 56: offset = 208; break;
        case 57: offset = 54; break;
        case 58: offset = 104; break;
        case 59: offset = 201; break;
        case 60: offset = 138; break;
        case 61: offset = 161; break;
        case 62: offset = 251; break;
        case 63: offset = 143; break;
        case 64: offset = 232; break;
        case 65: offset = 205; break;
        case 66: offset = 68; break;
        case 67: offset = 92; break;
        case 68: offset = 218; break;
        case 69: offset = 97; break;
        case 70: offset = 70; break;
        case 71: offset = 64; break;
        case 72: offset = 242; break;
        case 73: offset = 173; break;
        case 74: offset = 244; break;
        case 75: offset = 113; break;
        case 76: offset = 17; break;
        case 77: offset = 228; break;
        case 78: offset = 135; break;
        case 79: offset = 217; break;
        case 80: offset = 152; break;
        case 81: offset = 15; break;
        case 82: offset = 88; break;
        case 83: offset = 116; break;
        case 84: offset = 156; break;
        case 85: offset = 58; break;
        case 86: offset = 39; break;
        case 87: offset = 168; break;
        case 88: offset = 171; break;
        case 89: offset = 10; break;
        case 90: offset = 122; break;
        case 91: offset = 111; break;
        case 92: offset = 90; break;
        case 93: offset = 56; break;
        case 94: offset = 50; break;
        case 95: offset = 112; break;
        case 96: offset = 128; break;
        case 97: offset = 106; break;
        case 98: offset = 235; break;
        case 99: offset = 252; break;
        case 100: offset = 131; break;
        case 101: offset = 165; break;
        case 102: offset = 86; break;
        case 103: offset = 238; break;
        case 104: offset = 146; break;
        case 105: offset = 94; break;
        case 106: offset = 196; break;
        case 107: offset = 6; break;
        case 108: offset = 170; break;
        case 109: offset = 98; break;
        case 110: offset = 159; break;
        case 111: offset = 34; break;
        case 112: offset = 177; break;
        case 113: offset = 210; break;
        case 114: offset = 187; break;
        case 115: offset = 18; break;
        case 116: offset = 30; break;
        case 117: offset = 23; break;
        case 118: offset = 21; break;
        case 119: offset = 144; break;
        case 120: offset = 241; break;
        case 121: offset = 38; break;
        case 122: offset = 184; break;
        case 123: offset = 102; break;
        case 124: offset = 230; break;
        case 125: offset = 151; break;
        case 126: offset = 69; break;
        case 127: offset = 114; break;
        case 128: offset = 194; break;
        case 129: offset = 41; break;
        case 130: offset = 5; break;
        case 131: offset = 249; break;
        case 132: offset = 61; break;
        case 133: offset = 95; break;
        case 134: offset = 192; break;
        case 135: offset = 78; break;
        case 136: offset = 163; break;
        case 137: offset = 215; break;
        case 138: offset = 75; break;
        case 139: offset = 162; break;
        case 140: offset = 26; break;
        case 141: offset = 63; break;
        case 142: offset = 71; break;
        case 143: offset = 109; break;
        case 144: offset = 119; break;
        case 145: offset = 53; break;
        case 146: offset = 219; break;
        case 147: offset = 48; break;
        case 148: offset = 49; break;
        case 149: offset = 115; break;
        case 150: offset = 250; break;
        case 151: offset = 13; break;
        case 152: offset = 44; break;
        case 153: offset = 155; break;
        case 154: offset = 216; break;
        case 155: offset = 55; break;
        case 156: offset = 76; break;
        case 157: offset = 132; break;
        case 158: offset = 85; break;
        case 159: offset = 164; break;
        case 160: offset = 176; break;
        case 161: offset = 166; break;
        case 162: offset = 212; break;
        case 163: offset = 101; break;
        case 164: offset = 145; break;
        case 165: offset = 99; break;
        case 166: offset = 123; break;
        case 167: offset = 7; break;
        case 168: offset = 4; break;
        case 169: offset = 188; break;
        case 170: offset = 130; break;
        case 171: offset = 8; break;
        case 172: offset = 199; break;
        case 173: offset = 136; break;
        case 174: offset = 254; break;
        case 175: offset = 79; break;
        case 176: offset = 150; break;
        case 177: offset = 118; break;
        case 178: offset = 175; break;
        case 179: offset = 77; break;
        case 180: offset = 33; break;
        case 181: offset = 74; break;
        case 182: offset = 103; break;
        case 183: offset = 137; break;
        case 184: offset = 73; break;
        case 185: offset = 154; break;
        case 186: offset = 52; break;
        case 187: offset = 91; break;
        case 188: offset = 223; break;
        case 189: offset = 248; break;
        case 190: offset = 83; break;
        case 191: offset = 239; break;
        case 192: offset = 236; break;
        case 193: offset = 200; break;
        case 194: offset = 129; break;
        case 195: offset = 227; break;
        case 196: offset = 181; break;
        case 197: offset = 189; break;
        case 198: offset = 211; break;
        case 199: offset = 29; break;
        case 200: offset = 11; break;
        case 201: offset = 172; break;
        case 202: offset = 198; break;
        case 203: offset = 117; break;
        case 204: offset = 127; break;
        case 205: offset = 237; break;
        case 206: offset = 66; break;
        case 207: offset = 231; break;
        case 208: offset = 220; break;
        case 209: offset = 180; break;
        case 210: offset = 207; break;
        case 211: offset = 142; break;
        case 212: offset = 51; break;
        case 213: offset = 110; break;
        case 214: offset = 147; break;
        case 215: offset = 72; break;
        case 216: offset = 233; break;
        case 217: offset = 139; break;
        case 218: offset = 3; break;
        case 219: offset = 100; break;
        case 220: offset = 178; break;
        case 221: offset = 195; break;
        case 222: offset = 25; break;
        case 223: offset = 246; break;
        case 224: offset = 9; break;
        case 225: offset = 186; break;
        case 226: offset = 59; break;
        case 227: offset = 1; break;
        case 228: offset = 240; break;
        case 229: offset = 93; break;
        case 230: offset = 126; break;
        case 231: offset = 84; break;
        case 232: offset = 148; break;
        case 233: offset = 255; break;
        case 234: offset = 67; break;
        case 235: offset = 203; break;
        case 236: offset = 35; break;
        case 237: offset = 225; break;
        case 238: offset = 245; break;
        case 239: offset = 121; break;
        case 240: offset = 87; break;
        case 241: offset = 22; break;
        case 242: offset = 37; break;
        case 243: offset = 229; break;
        case 244: offset = 24; break;
        case 245: offset = 108; break;
        case 246: offset = 234; break;
        case 247: offset = 149; break;
        case 248: offset = 19; break;
        case 249: offset = 247; break;
        case 250: offset = 193; break;
        case 251: offset = 96; break;
        case 252: offset = 57; break;
        case 253: offset = 40; break;
        case 254: offset = 222; break;
        default: offset = 12; break;
      }
      // The starting key for even positions is the low byte of the XOR of the third and second
      // arguments minus the offset, wrapped into 0..255; for example, a low byte of 10 and an
      // offset of 20 give -10, which becomes 246.
      int subKey = ((maskProduct ^ maskInner) & 0xFF) - (offset & 0xFF);
      subKey = subKey < 0 ? (subKey + 256) : subKey;
      // The odd-position key is built the same way from the second byte of that XOR value.
      int mid = (((maskProduct ^ maskInner) & 0xFFFF) >>> 8) - (offset & 0xFF);
      int high = mid < 0 ? (mid + 256) : mid;
      // Even and odd positions use separate running keys; after each character is decoded, its key
      // is rotated right by 3 within 8 bits and XORed with the decoded character, so each position
      // depends on the decoded character two places before it.
      for (int t = 0; t < buffer.length; t++) {
        if ((t % 2) != 0) {
          buffer[t] = (char) (buffer[t] ^ high);
          // The rotation keeps the key within 8 bits; for example, a key of 1 rotates to 32 before
          // the XOR.
          high = ((high >>> 3 | high << 5) ^ buffer[t]) & 0x000000FF;
        }
        else {
          buffer[t] = (char) (buffer[t] ^ subKey);
          subKey = ((subKey >>> 3 | subKey << 5) ^ buffer[t]) & 0x000000FF;
        }
      }
      // Interning means that callers asking for the same index get the same String instance.
      internCache[chosen] = new String(buffer).intern();
    }
    return internCache[chosen];
  }
}
