/*
 * Decodes a client command packet into a type code plus whatever arguments that command carries,
 * and names commands for logging. parse reads the header, then the one-byte type, then switches on
 * it to fill argument, secondArgument, longArgument, secondLongArgument, shortArgument,
 * byteArgument or bytes. Fields a command does not use keep their defaults: null, 0, or -1 for the
 * type. typeName maps codes to names, and toString uses it for commands without a text argument.
 */
package WelneTo;

import java.nio.charset.Charset;

public class CommandPacket extends Packet {
  /**
   * Stays -1 only if parse fails before reading the type byte.
   */
  private int commandType = -1;
  private String argument = null;
  private String secondArgument = null;
  private byte byteArgument = 0;
  private short shortArgument = 0;
  private long longArgument = 0;
  private long secondLongArgument = 0;
  private byte[] bytes = null;

  /**
   * Private, so instances are built only by parse.
   */
  private CommandPacket() {
  }

  public static CommandPacket parse(byte[] messageBytes, Charset charset) throws PacketException {
    PacketReader reader = new PacketReader(messageBytes);

    try {
      CommandPacket command = new CommandPacket();
      command.readHeader(reader);

      command.commandType = reader.readUInt8();
      // Codes not listed here, such as 0x01 or 0x0e, get no arguments and any remaining bytes stay
      // unread.
      switch (command.commandType) {
        case 0x03: // COM_QUERY
        case 0x16: // COM_STMT_PREPARE
          command.argument = ProtocolIO.readString(reader, charset);
          break;

        case 0x02: // COM_INIT_DB
        case 0x05: // COM_CREATE_DB
        case 0x06: // COM_DROP_DB
          command.argument = ProtocolIO.readString(reader, charset); // name of a schema
          break;

        case 0x1c: // COM_STMT_FETCH
          command.longArgument = ProtocolIO.readInt32(reader);
          // The first value is read signed by readInt32 and the second unsigned, and both are
          // widened into long fields.
          command.secondLongArgument = reader.readUInt32();
          break;

        case 0x1a: // COM_STMT_RESET
        case 0x19: // COM_STMT_CLOSE
          command.longArgument = ProtocolIO.readInt32(reader);
          break;

        case 0x1b: // COM_SET_OPTION
          command.shortArgument = (short) reader.readUInt16();
          break;

        case 0x0c: // COM_PROCESS_KILL
          command.longArgument = ProtocolIO.readInt32(reader);
          break;

        case 0x17: // COM_STMT_EXECUTE
          command.longArgument = ProtocolIO.readInt32(reader);
          // The remaining bytes.
          command.bytes = reader.readBytes(reader.remaining());
          break;

        case 0x18: // COM_STMT_SEND_LONG_DATA
          command.longArgument = ProtocolIO.readInt32(reader);
          // A 16-bit value sits between the 4-byte value and the raw data.
          command.secondLongArgument = reader.readUInt16();
          // The remaining bytes.
          command.bytes = reader.readBytes(reader.remaining());
          break;

        case 0x07: // COM_REFRESH
        case 0x08: // COM_SHUTDOWN
          command.byteArgument = (byte) reader.readUInt8();
          break;

        case 0x04: // COM_FIELD_LIST
          // Encoding an empty string with the same charset gives the byte length of the
          // terminator, which readStringWithTerminator needs to find where the table name ends.
          PacketWriter terminatorWriter = new PacketWriter();
          ProtocolIO.writeString(terminatorWriter, "", charset);
          command.argument = ProtocolIO.readStringWithTerminator(reader, charset, terminatorWriter.length()); // table name
          // The wildcard is optional, so secondArgument stays null when the table name ends the
          // packet.
          if (reader.hasRemaining()) {
            command.secondArgument = ProtocolIO.readString(reader, charset); // field wildcard
          }
          break;
      }
      return command;
    } catch (Exception e) {
      // Any read error, including running out of bytes, surfaces as a PacketException with code 1
      // and the cause attached.
      throw new PacketException(1, "Cannot read the command packet.", e);
    }
  }

  public int getType() {
    return commandType;
  }

  public String getTypeName() {
    return typeName(commandType);
  }

  /**
   * Covers codes 0x00 to 0x1c and returns an empty string for any other code.
   */
  public static String typeName(int type) {
    switch (type) {
      case 0x03:
        return "COM_QUERY";

      case 0x00:
        return "COM_SLEEP";

      case 0x01:
        return "COM_QUIT";

      case 0x02:
        return "COM_INIT_DB";

      case 0x04:
        return "COM_FIELD_LIST";

      case 0x05:
        return "COM_CREATE_DB";

      case 0x06:
        return "COM_DROP_DB";

      case 0x07:
        return "COM_REFRESH";

      case 0x08:
        return "COM_SHUTDOWN";

      case 0x09:
        return "COM_STATISTICS";

      case 0x0a:
        return "COM_PROCESS_INFO";

      case 0x0b:
        return "COM_CONNECT";

      case 0x0c:
        return "COM_PROCESS_KILL";

      case 0x0d:
        return "COM_DEBUG";

      case 0x0e:
        return "COM_PING";

      case 0x0f:
        return "COM_TIME";

      case 0x10:
        return "COM_DELAYED_INSERT";

      case 0x11:
        return "COM_CHANGE_USER";

      case 0x12:
        return "COM_BINLOG_DUMP";

      case 0x13:
        return "COM_TABLE_DUMP";

      case 0x14:
        return "COM_CONNECT_OUT";

      case 0x15:
        return "COM_REGISTER_SLAVE";

      case 0x16:
        return "COM_STMT_PREPARE";

      case 0x17:
        return "COM_STMT_EXECUTE";

      case 0x18:
        return "COM_STMT_SEND_LONG_DATA";

      case 0x19:
        return "COM_STMT_CLOSE";

      case 0x1a:
        return "COM_STMT_RESET";

      case 0x1b:
        return "COM_SET_OPTION";

      case 0x1c:
        return "COM_STMT_FETCH";

      default:
        return "";
    }
  }

  public String getArgument() {
    return argument;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public long getLongArgument() {
    return longArgument;
  }

  @Override
  public String toString() {
    // Only commands with a text argument show it, with null printed as empty. All others print
    // their name, so 0x0e prints COM_PING.
    switch (commandType) {
      case 0x03: // COM_QUERY
      case 0x16: // COM_STMT_PREPARE
        return "SQL: " + (argument == null ? "" : argument);

      case 0x04: // COM_FIELD_LIST
        return "Table: " + (argument == null ? "" : argument);

      case 0x02: // COM_INIT_DB
      case 0x05: // COM_CREATE_DB
      case 0x06: // COM_DROP_DB
        return "Database: " + (argument == null ? "" : argument);

      default:
        return getTypeName();
    }
  }
}
