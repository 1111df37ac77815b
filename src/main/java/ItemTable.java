/*
 * Loads binary item tables from bundled resources into static parallel arrays and turns single
 * rows into Equipment objects. loadTable sizes the shared item* staging arrays with allocateRows,
 * fills them row by row with readRow, then publishGroup hands those arrays to the group0, group1
 * or group2 set chosen by the table id. loadItem later points the current* fields at one row of a
 * published group, and buildItem maps fixed positions of those arrays onto Equipment fields by
 * table and category. For table 0, loadItem also adds level bonuses from sumStats and writes a
 * stat summary into the subtitle; loadItems and loadFilteredItems repeat loadItem over lists of
 * row indices.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * All state is static, so every caller shares one set of loaded tables, and calls affect each
 * other: each loadItem overwrites the current* fields that buildItem reads.
 */
public class ItemTable {
    /**
     * These eight fields hold the row chosen by the last loadItem call, and buildItem reads only
     * them. Index 0 of currentBytes is the row's category, currentShorts[0] its id, and
     * currentStrings[0] and [1] its name and description; parameters start after these reserved
     * slots.
     */
    public static byte[] currentBytes;
    public static short[] currentShorts = null;
    public static int[] currentInts = null;
    public static boolean[] currentFlags = null;
    public static short[][] currentShortGrids = null;
    public static byte[] currentExtra = null;
    public static String[] currentStrings = null;
    public static byte[][] currentByteGrids = null;
    /**
     * Row count from the header of table 1, set by loadTable before the rows are read; loadItem
     * does not consult these counts, so an index past them fails at the array access.
     */
    public static int rowCount1 = 0;
    /**
     * Table 1 data, one entry per row, in the same eight-array layout as groups 0 and 2;
     * publishGroup sets these as references to the staging arrays of the last load.
     */
    public static short[][] group1Shorts = null;
    public static int[][] group1Ints = null;
    public static boolean[][] group1Flags = null;
    public static short[][][] group1ShortGrids = null;
    public static byte[][] group1Bytes = null;
    public static String[][] group1Strings = null;
    public static byte[][][] group1ByteGrids = null;
    public static byte[][] group1ByteArrays = null;
    public static int rowCount0 = 0;
    public static short[][] group0Shorts = null;
    public static int[][] group0Ints = null;
    public static boolean[][] group0Flags = null;
    public static short[][][] group0ShortGrids = null;
    public static byte[][] group0Bytes = null;
    public static String[][] group0Strings = null;
    public static byte[][][] group0ByteGrids = null;
    public static byte[][] group0ByteArrays = null;
    public static int rowCount2 = 0;
    public static short[][] group2Shorts = null;
    public static int[][] group2Ints = null;
    public static boolean[][] group2Flags = null;
    public static short[][][] group2ShortGrids = null;
    public static byte[][] group2Bytes = null;
    public static String[][] group2Strings = (String[][])null;
    public static byte[][][] group2ByteGrids = null;
    public static byte[][] group2ByteArrays = null;
    public static String[][] spareStrings = null;
    public static byte[] spareBytes = null;
    /**
     * Staging arrays that readRow fills and publishGroup hands over. The next allocateRows
     * replaces them with new arrays rather than clearing them, so a group published earlier keeps
     * its rows when another table loads.
     */
    public static short[][] itemShorts = null;
    public static int[][] itemInts = null;
    public static boolean[][] itemFlags = null;
    public static short[][][] itemShortGrids = null;
    public static byte[][] itemBytes = null;
    public static String[][] itemStrings = null;
    public static byte[][][] itemByteGrids = null;
    public static byte[][] itemByteArrays = null;
    /**
     * Extra slots added to each row's byte array: 1 for the category at index 0, plus 2 more in
     * table 2 for the footer bytes read at the end of the row. It is set again for every row.
     */
    private static int headerPad;

    /**
     * Reads a whole table and publishes it under tableId, in a required order: allocateRows sizes
     * the staging arrays, readRow fills one row per index, then publishGroup exposes them. An
     * IOException ends the read before publishGroup, so that group keeps what it held before; ids
     * other than 0, 1 and 2 read the rows but store neither a count nor the arrays.
     */
    public static void loadTable(String fileName, int tableId) {
        // Class.getResourceAsStream resolves a name without a leading slash against the package of
        // String, since the lookup goes through the String class.
        DataInputStream in = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
        int i = 0;

        try {
            // The file starts with a signed 16-bit row count, and rows follow back to back with no
            // separators, so each row must be consumed field by field for the next one to line up.
            short rowCount = in.readShort();
            switch (tableId) {
                case 0:
                    rowCount0 = rowCount;
                    break;
                case 1:
                    rowCount1 = rowCount;
                    break;
                case 2:
                    rowCount2 = rowCount;
            }

            // Must come before the loop, since readRow writes into row slots of these arrays by
            // index.
            allocateRows(rowCount);

            for (i = 0; i < rowCount; ++i) {
                readRow(i, in, tableId);
            }

            // Reached only when every row was read without an IOException.
            publishGroup(tableId);
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Reads one row in stream order: category byte, name and description as modified UTF-8, id
     * short, then eight counted lists (bytes, shorts, ints, booleans, strings, byte grid, short
     * grid, extra bytes), plus two footer bytes in table 2. Each count is a signed byte, so a list
     * holds at most 127 entries. The fixed header values go into reserved slots of the lists so
     * buildItem can find everything by position.
     */
    private static void readRow(int row, DataInputStream in, int tableId) throws IOException {
        String name;
        byte category = in.readByte();
        name = in.readUTF();
        String description = in.readUTF();
        short id = in.readShort();
        // rows of table 2 reserve two trailing bytes, read after all other fields
        if (tableId == 2) {
            headerPad = 3;
        } else {
            headerPad = 1;
        }

        byte byteParamCount = in.readByte();
        // Example: 6 byte parameters in table 2 give length 9, with the parameters at 1 to 6 and
        // the footer slots at 7 and 8; in tables 0 and 1 the length would be 7.
        itemBytes[row] = new byte[byteParamCount + headerPad];
        int i;
        for (i = 1; i <= byteParamCount; ++i) {
            itemBytes[row][i] = in.readByte();
        }
        // Index 0 is reserved for the category, which is why the parameter loop starts at 1.
        itemBytes[row][0] = category;

        // One reserved slot at index 0 holds the id, so a count of 7 gives an array of 8 with the
        // shorts at 1 to 7.
        itemShorts[row] = new short[in.readByte() + 1];
        for (i = 1; i < itemShorts[row].length; ++i) {
            itemShorts[row][i] = in.readShort();
        }

        itemShorts[row][0] = id;

        byte intParamCount = in.readByte();
        // Ints and booleans have no reserved slot; their indices match the stream order from 0.
        itemInts[row] = new int[intParamCount];
        for (i = 0; i < itemInts[row].length; ++i) {
            itemInts[row][i] = in.readInt();
        }

        itemFlags[row] = new boolean[in.readByte()];
        for (i = 0; i < itemFlags[row].length; ++i) {
            itemFlags[row][i] = in.readBoolean();
        }

        // Two reserved slots, 0 and 1, hold the name and description stored at the end of this
        // method; counted strings start at index 2, where buildItem reads currentStrings[2] and
        // [3].
        itemStrings[row] = new String[in.readByte() + 2];
        for (i = 2; i < itemStrings[row].length; ++i) {
            itemStrings[row][i] = in.readUTF();
        }

        // Each inner list has its own byte length prefix, so inner lists may differ in length and
        // may be empty.
        itemByteGrids[row] = new byte[in.readByte()][];
        for (i = 0; i < itemByteGrids[row].length; ++i) {
            itemByteGrids[row][i] = new byte[in.readByte()];
            for (int y = 0; y < itemByteGrids[row][i].length; ++y) {
                itemByteGrids[row][i][y] = in.readByte();
            }
        }

        itemShortGrids[row] = new short[in.readByte()][];
        for (i = 0; i < itemShortGrids[row].length; ++i) {
            itemShortGrids[row][i] = new short[in.readByte()];
            for (int y = 0; y < itemShortGrids[row][i].length; ++y) {
                itemShortGrids[row][i][y] = in.readShort();
            }
        }

        // Counted extra bytes with no reserved slot; loadItem exposes them as currentExtra.
        itemByteArrays[row] = new byte[in.readByte()];
        for (i = 0; i < itemByteArrays[row].length; ++i) {
            itemByteArrays[row][i] = in.readByte();
        }

        // The footer bytes come last in the stream but go into the two end slots that headerPad
        // reserved, where buildItem reads them as footerA and footerB.
        if (tableId == 2) {
            itemBytes[row][itemBytes[row].length - 2] = in.readByte();
            itemBytes[row][itemBytes[row].length - 1] = in.readByte();
        }

        itemStrings[row][0] = name;
        itemStrings[row][1] = description;
    }

    /**
     * Copies references, not contents, from the staging arrays into the group for tableId;
     * loadTable calls it only after every row is read. Ids outside 0 to 2 change nothing.
     */
    public static void publishGroup(int tableId) {
        switch (tableId) {
            case 0:
                group0Shorts = itemShorts;
                group0Ints = itemInts;
                group0Flags = itemFlags;
                group0ShortGrids = itemShortGrids;
                group0Bytes = itemBytes;
                group0Strings = itemStrings;
                group0ByteGrids = itemByteGrids;
                group0ByteArrays = itemByteArrays;
                break;
            case 1:
                group1Shorts = itemShorts;
                group1Ints = itemInts;
                group1Flags = itemFlags;
                group1ShortGrids = itemShortGrids;
                group1Bytes = itemBytes;
                group1Strings = itemStrings;
                group1ByteGrids = itemByteGrids;
                group1ByteArrays = itemByteArrays;
                break;
            case 2:
                group2Shorts = itemShorts;
                group2Ints = itemInts;
                group2Flags = itemFlags;
                group2ShortGrids = itemShortGrids;
                group2Bytes = itemBytes;
                group2Strings = itemStrings;
                group2ByteGrids = itemByteGrids;
                group2ByteArrays = itemByteArrays;
        }

    }

    /**
     * Points the eight current* fields at row index of the chosen group, then builds an Equipment
     * from them. The index must lie within the group's rows, or the array access throws; a tableId
     * outside 0 to 2 leaves current* on the previous row and builds from that.
     */
    public static Equipment loadItem(int tableId, int index) {
        switch (tableId) {
            case 0:
                currentShorts = group0Shorts[index];
                currentInts = group0Ints[index];
                currentFlags = group0Flags[index];
                currentShortGrids = group0ShortGrids[index];
                currentBytes = group0Bytes[index];
                currentStrings = group0Strings[index];
                currentByteGrids = group0ByteGrids[index];
                currentExtra = group0ByteArrays[index];
                break;
            case 1:
                currentShorts = group1Shorts[index];
                currentInts = group1Ints[index];
                currentFlags = group1Flags[index];
                currentShortGrids = group1ShortGrids[index];
                currentBytes = group1Bytes[index];
                currentStrings = group1Strings[index];
                currentByteGrids = group1ByteGrids[index];
                currentExtra = group1ByteArrays[index];
                break;
            case 2:
                currentShorts = group2Shorts[index];
                currentInts = group2Ints[index];
                currentFlags = group2Flags[index];
                currentShortGrids = group2ShortGrids[index];
                currentBytes = group2Bytes[index];
                currentStrings = group2Strings[index];
                currentByteGrids = group2ByteGrids[index];
                currentExtra = group2ByteArrays[index];
        }

        if (tableId == 0) {
            // currentBytes[0] is the row's own category, passed so buildItem picks that category's
            // layout.
            Equipment item = buildItem(tableId, currentBytes[0]);
            // Integer division: a stored buy price of 125 becomes 12. The scaling applies to each
            // new Equipment, since the raw row values are never changed.
            item.buyPrice /= 10;
            item.recyclePrice /= 10;
            // Game.equipLevels is indexed by item id, so every id in table 0 must be a valid
            // index there.
            if (Game.equipLevels[item.id] > 0) {
                // The level from Game.equipLevels is appended after a space, followed by the level
                // character, so level 3 adds " 3" and that character to the name.
                item.name = item.name + " " + Game.equipLevels[item.id] + "级";
                // The bonus array is read by position: 0 defense, 1 useLevel, 2 recyclePrice, 3
                // minAttack, 4 maxAttack. Game.tierStats therefore needs at least five rows.
                int[] tierBonus = sumStats(Game.equipLevels[item.id], Game.tierStats);
                // Bonuses are added after the division by 10, so tierBonus[2] enters recyclePrice
                // unscaled; for example 500 becomes 50, and a bonus of 8 then gives 58.
                item.defense += tierBonus[0];
                item.useLevel += tierBonus[1];
                item.recyclePrice += tierBonus[2];
                item.minAttack += tierBonus[3];
                item.maxAttack += tierBonus[4];
            }

            // Builds the summary used as the subtitle: the row's own subtitle and a '|' when it is
            // non-empty, then each non-zero stat as a label and value, each followed by a comma.
            StringBuffer sb = new StringBuffer();
            String description;
            if (item.subtitle != null && item.subtitle.length() != 0) {
                sb.append(item.subtitle);
                sb.append('|');
            }

            if (item.useLevel > 0) {
                sb.append("等级:");
                sb.append(item.useLevel);
                sb.append(',');
            }

            // Shown when either bound is non-zero, printed as min-max, for example 10-20.
            if (item.maxAttack != 0 || item.minAttack != 0) {
                sb.append("攻击");
                sb.append(item.minAttack);
                sb.append('-');
                sb.append(item.maxAttack);
                sb.append(',');
            }

            if (item.hpBonus != 0) {
                sb.append("生命+");
                sb.append(item.hpBonus);
                sb.append(',');
            }

            if (item.defenseBonus != 0 || item.guard != 0) {
                sb.append("防御+");
                sb.append(item.defenseBonus);
                sb.append(',');
            }

            // Rates are divided by 100 and shown as percentages: a critRate of 1550 shows 15%, and
            // any rate from -99 to 99 yields 0 and is left out. The same rule holds for hit and
            // dodge below.
            if (item.critRate / 100 != 0) {
                sb.append("暴击+");
                sb.append(item.critRate / 100);
                sb.append("%");
                sb.append(',');
            }

            if (item.hitRate / 100 != 0) {
                sb.append("命中+");
                sb.append(item.hitRate / 100);
                sb.append("%");
                sb.append(',');
            }

            if (item.dodgeRate / 100 != 0) {
                sb.append("闪避+");
                sb.append(item.dodgeRate / 100);
                sb.append("%");
                sb.append(',');
            }

            if (item.mpBonus != 0) {
                sb.append("精气+");
                sb.append(item.mpBonus);
                sb.append(',');
            }

            // Shown only when the array has at least three entries and its first is positive; only
            // that first entry is printed.
            if (item.resistances != null && item.resistances.length >= 3 && item.resistances[0] > 0) {
                sb.append("抗性+");
                sb.append(item.resistances[0]);
                sb.append(',');
            }

            description = new String(sb);
            // Only a trailing comma is removed: a level of 5 and attack of 10 to 20 build
            // "等级:5,攻击10-20," and end as "等级:5,攻击10-20". With nothing appended the subtitle
            // becomes empty.
            if (description.length() > 0 && description.charAt(description.length() - 1) == ',') {
                description = description.substring(0, description.length() - 1);
            }

            // Replaces the subtitle on this Equipment only; the row's stored description in
            // currentStrings is not modified.
            item.subtitle = description;
            return item;
        } else {
            // Tables 1 and 2 get the same price scaling but no level bonus or summary.
            Equipment item = buildItem(tableId, currentBytes[0]);
            item.buyPrice /= 10;
            item.recyclePrice /= 10;
            return item;
        }
    }

    /**
     * Replaces all eight staging arrays with new outer arrays of numRows empty slots; readRow
     * creates each row's inner arrays.
     */
    public static void allocateRows(int numRows) {
        itemBytes = new byte[numRows][];
        itemShorts = new short[numRows][];
        itemInts = new int[numRows][];
        itemFlags = new boolean[numRows][];
        itemShortGrids = new short[numRows][][];
        itemByteArrays = new byte[numRows][];
        itemStrings = new String[numRows][];
        itemByteGrids = new byte[numRows][][];
    }

    /**
     * Builds one Equipment per index, in order, with the same tableId. Unlike loadFilteredItems it
     * skips nothing, so each entry must be a valid row index, and after the call the current*
     * fields point at the last row loaded.
     */
    public static Equipment[] loadItems(int tableId, short[] indices) {
        Equipment[] items = new Equipment[indices.length];
        for (int i = 0; i < indices.length; ++i) {
            items[i] = loadItem(tableId, indices[i]);
        }
        return items;
    }

    /**
     * Adds one increment per level from 1 to level: levels 10s+1 to 10s+10 each add tiers[j][s] to
     * totals[j]. Example for level 23 and a tier row {1, 2, 3}: 10×1 + 10×2 + 3×3 = 39. Each tier
     * row needs an entry at index level/10 when level is not a multiple of ten, and up to level/10
     * - 1 otherwise.
     */
    public static int[] sumStats(int level, int[][] tiers) {
        int segments = level / 10;
        int[] totals = new int[tiers.length];
        for (int s = 0; s < segments; ++s) {
            // i is not used as an index; this loop repeats the add ten times, once for each level
            // in the block.
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < tiers.length; ++j) {
                    totals[j] += tiers[j][s];
                }
            }
        }
        // Adds the partial block: level - segments*10 levels, each with the next block's
        // increment. A level of 0 or below runs neither loop and gives all zeros.
        for (int remainder = 0; remainder < level - segments * 10; ++remainder) {
            for (int i = 0; i < tiers.length; ++i) {
                totals[i] += tiers[i][segments];
            }
        }
        return totals;
    }

    /**
     * Returns the increment for the ten-level block holding step: 0 to 9 map to index 0, and 25
     * maps to index 2. Steps from -9 to -1 also map to 0, while -10 and below give a negative
     * index and the access throws.
     */
    public static int getTierValue(int step, int[] tiers) {
        return tiers[step / 10];
    }

    /**
     * Tests the item's category against filter bits: category 0 matches bit 0, 11 or 22 (values 1,
     * 2048 and 4194304), category 1 bit 1 or 23, category 2 bit 2 or 24, and category 3 only bit
     * 3. Any other category never matches. Example: filter 3 accepts categories 0 and 1.
     */
    private static boolean matchesFilter(Equipment item, int filter) {
        if (item.category == 0 && (filter & 1) != 0) return true;
        if (item.category == 1 && (filter & 2) != 0) return true;
        if (item.category == 2 && (filter & 4) != 0) return true;
        if (item.category == 3 && (filter & 8) != 0) return true;
        if (item.category == 0 && (filter & 2048) != 0) return true;
        if (item.category == 0 && (filter & 4194304) != 0) return true;
        if (item.category == 1 && (filter & 8388608) != 0) return true;
        if (item.category == 2 && (filter & 16777216) != 0) return true;
        return false;
    }

    /**
     * Loads each listed row and keeps the items matchesFilter accepts, in input order. Negative
     * entries are skipped, so -1 can mark an empty slot; the result is exactly as long as the
     * number of matches and may be empty.
     */
    public static Equipment[] loadFilteredItems(int tableId, short[] indices, int filter) {
        // The initial capacity is the largest possible result; the Vector is untyped, so elements
        // are cast back to Equipment below.
        Vector found = new Vector(indices.length);
        for (int i = 0; i < indices.length; ++i) {
            if (indices[i] > -1) {
                Equipment item = loadItem(tableId, indices[i]);
                if (matchesFilter(item, filter)) {
                    found.addElement(item);
                }
            }
        }
        Equipment[] result = new Equipment[found.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (Equipment)found.elementAt(i);
        }
        return result;
    }

    /**
     * Maps positions in the current* arrays set by loadItem onto Equipment fields, with tableId
     * and category choosing the layout. Every position read must exist: table 0 category 2 reads
     * currentShorts up to index 14, so that row needs at least 14 shorts after the id. An unknown
     * category sets only the shared fields at the end.
     */
    public static Equipment buildItem(int tableId, int category) {
        Equipment item = new Equipment();
        switch (tableId) {
            case 0:
                // Parameters start at index 1 of currentBytes and currentShorts because index 0
                // holds the category and the id.
                switch (category) {
                    case 0:
                        item.defense = currentBytes[1];
                        item.useLevel = currentBytes[2];
                        item.buyPrice = currentShorts[1];
                        item.recyclePrice = currentShorts[2];
                        item.minAttack = currentShorts[3];
                        item.maxAttack = currentShorts[4];
                        item.hitRate = currentShorts[5];
                        item.requiredLevel = currentShorts[6];
                        item.weight = currentShorts[7];
                        item.ingredients = currentShortGrids[0];
                        item.iconName = currentStrings[2];
                        item.effectValue = currentExtra[0];
                        item.effectKind = currentExtra[1];
                        item.cost = currentExtra[2];
                        item.speed = currentExtra[3];
                        item.aura = currentExtra[4];
                        break;
                    case 1:
                        item.useLevel = currentBytes[1];
                        item.buyPrice = currentShorts[1];
                        item.recyclePrice = currentShorts[2];
                        item.defenseBonus = currentShorts[3];
                        item.dodgeRate = currentShorts[4];
                        item.requiredLevel = currentShorts[5];
                        item.weight = currentShorts[6];
                        item.effects = currentShortGrids[0];
                        item.resistances = currentShortGrids[1];
                        item.range = currentExtra[0];
                        item.cost = currentExtra[1];
                        item.speed = currentExtra[2];
                        item.aura = currentExtra[3];
                        break;
                    // Categories 2, 3 and 4 share one layout; category 4 stores short grid 0 as
                    // setParts instead of effects.
                    case 2:
                        item.useLevel = currentBytes[1];
                        item.tier = currentBytes[2];
                        item.buyPrice = currentShorts[1];
                        item.recyclePrice = currentShorts[2];
                        item.minAttack = currentShorts[3];
                        item.maxAttack = currentShorts[4];
                        item.defenseBonus = currentShorts[5];
                        item.dodgeRate = currentShorts[6];
                        item.critRate = currentShorts[7];
                        item.hpBonus = currentShorts[8];
                        item.mpBonus = currentShorts[9];
                        item.expBonus = currentShorts[10];
                        item.hitRate = currentShorts[11];
                        item.dodgeBonus = currentShorts[12];
                        item.requiredLevel = currentShorts[13];
                        item.weight = currentShorts[14];
                        item.effects = currentShortGrids[0];
                        item.resistances = currentShortGrids[1];
                        item.effectText = currentStrings[2];
                        item.speed = currentExtra[0];
                        item.cost = currentExtra[1];
                        item.aura = currentExtra[2];
                        break;
                    case 3:
                        item.useLevel = currentBytes[1];
                        item.tier = currentBytes[2];
                        item.buyPrice = currentShorts[1];
                        item.recyclePrice = currentShorts[2];
                        item.minAttack = currentShorts[3];
                        item.maxAttack = currentShorts[4];
                        item.defenseBonus = currentShorts[5];
                        item.dodgeRate = currentShorts[6];
                        item.critRate = currentShorts[7];
                        item.hpBonus = currentShorts[8];
                        item.mpBonus = currentShorts[9];
                        item.expBonus = currentShorts[10];
                        item.hitRate = currentShorts[11];
                        item.dodgeBonus = currentShorts[12];
                        item.requiredLevel = currentShorts[13];
                        item.weight = currentShorts[14];
                        item.effects = currentShortGrids[0];
                        item.resistances = currentShortGrids[1];
                        item.effectText = currentStrings[2];
                        item.speed = currentExtra[0];
                        item.cost = currentExtra[1];
                        item.aura = currentExtra[2];
                        break;
                    case 4:
                        item.useLevel = currentBytes[1];
                        item.tier = currentBytes[2];
                        item.buyPrice = currentShorts[1];
                        item.recyclePrice = currentShorts[2];
                        item.minAttack = currentShorts[3];
                        item.maxAttack = currentShorts[4];
                        item.defenseBonus = currentShorts[5];
                        item.dodgeRate = currentShorts[6];
                        item.critRate = currentShorts[7];
                        item.hpBonus = currentShorts[8];
                        item.mpBonus = currentShorts[9];
                        item.expBonus = currentShorts[10];
                        item.hitRate = currentShorts[11];
                        item.dodgeBonus = currentShorts[12];
                        item.requiredLevel = currentShorts[13];
                        item.weight = currentShorts[14];
                        item.setParts = currentShortGrids[0];
                        item.resistances = currentShortGrids[1];
                        item.effectText = currentStrings[2];
                        item.speed = currentExtra[0];
                        item.cost = currentExtra[1];
                        item.aura = currentExtra[2];
                }
                break;
            case 1:
                switch (category) {
                    case 0:
                        item.effectKind = currentBytes[1];
                        item.hpPercent = currentBytes[2];
                        item.grade = currentBytes[3];
                        item.buyPrice = currentShorts[1];
                        item.recyclePrice = currentShorts[2];
                        item.hpFlat = currentShorts[3];
                        item.reserveB = currentShorts[4];
                        item.requiredLevel = currentShorts[5];
                        item.weight = currentShorts[6];
                        item.flag0 = currentFlags[0];
                        item.revive = currentFlags[1];
                        item.subType = currentExtra[0];
                        break;
                    case 1:
                        item.useLevel = currentBytes[1];
                        item.buyPrice = currentShorts[1];
                        item.recyclePrice = currentShorts[2];
                        item.skillIndex = currentShorts[3];
                        item.requiredLevel = currentShorts[4];
                        item.weight = currentShorts[5];
                        item.materialId = currentShorts[6];
                        item.materialCount = currentShorts[7];
                        item.subType = currentExtra[0];
                        item.subRank = currentExtra[1];
                        break;
                    case 2:
                        item.effectKind = currentBytes[1];
                        item.buyPrice = currentShorts[1];
                        item.recyclePrice = currentShorts[2];
                        item.requiredLevel = currentShorts[3];
                        item.weight = currentShorts[4];
                        item.flag2 = currentFlags[0];
                        item.flag3 = currentFlags[1];
                        item.flag4 = currentFlags[2];
                        item.skipTurn = currentFlags[3];
                        item.flag0 = currentFlags[4];
                        item.subType = currentExtra[0];
                        break;
                    case 3:
                        item.buyPrice = currentShorts[1];
                        item.recyclePrice = currentShorts[2];
                        item.requiredLevel = currentShorts[3];
                        item.weight = currentShorts[4];
                        item.flag6 = currentFlags[0];
                        item.attackText = currentStrings[2];
                        item.stackLimit = currentExtra[0];
                        break;
                    // Categories 4, 5 and 6 set only three maximum values; price, level and weight
                    // are not assigned for them.
                    case 4:
                        item.hpMax = currentShorts[1];
                        item.mpMax = currentShorts[2];
                        item.atkMax = currentShorts[3];
                        break;
                    case 5:
                        item.hpMax = currentShorts[1];
                        item.mpMax = currentShorts[2];
                        item.atkMax = currentShorts[3];
                        break;
                    case 6:
                        item.hpMax = currentShorts[1];
                        item.mpMax = currentShorts[2];
                        item.atkMax = currentShorts[3];
                        break;
                    case 7:
                        item.buyPrice = currentShorts[1];
                        item.recyclePrice = currentShorts[2];
                        item.minAttack = currentShorts[3];
                        item.maxAttack = currentShorts[4];
                        item.defenseBonus = currentShorts[5];
                        item.dodgeRate = currentShorts[6];
                        item.critRate = currentShorts[7];
                        item.hpBonus = currentShorts[8];
                        item.mpBonus = currentShorts[9];
                        item.requiredLevel = currentShorts[10];
                        item.weight = currentShorts[11];
                        item.subType = currentExtra[0];
                }
                item.group = 1;
                break;
            case 2:
                switch (category) {
                    // This layout reads currentExtra up to index 8, so its rows need nine extra
                    // bytes, and six byte parameters before the footer.
                    case 0:
                        item.tierKind = currentBytes[1];
                        item.grip = currentBytes[2];
                        item.slot = currentBytes[3];
                        item.effectKind = currentBytes[4];
                        item.defense = currentBytes[5];
                        item.statusKind = currentBytes[6];
                        item.reach = currentShorts[1];
                        item.castFrames = currentShorts[2];
                        item.spRecover = currentShorts[3];
                        item.hpRegen = currentShorts[4];
                        item.costType = currentShorts[5];
                        item.crit = currentShorts[6];
                        item.evade = currentShorts[7];
                        item.requiredLevel = currentShorts[8];
                        item.flag7 = currentFlags[0];
                        item.flag8 = currentFlags[1];
                        item.flag9 = currentFlags[2];
                        item.resetPositions = currentFlags[3];
                        item.flag11 = currentFlags[4];
                        item.statusIds = currentShortGrids[0];
                        item.description2 = currentStrings[2];
                        item.description3 = currentStrings[3];
                        item.subType = currentExtra[0];
                        item.count = currentExtra[1];
                        item.power = currentExtra[2];
                        item.variant = currentExtra[3];
                        item.hits = currentExtra[4];
                        item.animTiming = currentExtra[5];
                        item.shakeMode = currentExtra[6];
                        item.flashMode = currentExtra[7];
                        item.bodyAnimId = currentExtra[8];
                        break;
                    case 1:
                        item.statusMode = currentBytes[1];
                        item.tierB = currentBytes[2];
                        item.tierKind = currentBytes[3];
                        item.grip = currentBytes[4];
                        item.slot = currentBytes[5];
                        item.effectKind = currentBytes[6];
                        item.tierC = currentBytes[7];
                        item.tierD = currentBytes[8];
                        item.hitBonus = currentShorts[1];
                        item.attackBonus = currentShorts[2];
                        item.reach = currentShorts[3];
                        item.castFrames = currentShorts[4];
                        item.spRecover = currentShorts[5];
                        item.costType = currentShorts[6];
                        item.crit = currentShorts[7];
                        item.evade = currentShorts[8];
                        item.requiredLevel = currentShorts[9];
                        item.revive = currentFlags[0];
                        item.flag12 = currentFlags[1];
                        item.flag7 = currentFlags[2];
                        item.flag8 = currentFlags[3];
                        item.flag9 = currentFlags[4];
                        item.resetPositions = currentFlags[5];
                        item.flag11 = currentFlags[6];
                        item.statusIds = currentShortGrids[0];
                        item.description2 = currentStrings[2];
                        item.description3 = currentStrings[3];
                        item.subType = currentExtra[0];
                        item.count = currentExtra[1];
                        item.hits = currentExtra[2];
                        item.animTiming = currentExtra[3];
                        item.shakeMode = currentExtra[4];
                        item.flashMode = currentExtra[5];
                        item.bodyAnimId = currentExtra[6];
                        break;
                    // Categories 2 and 3 differ by shield at short 4, which moves each later short
                    // up by one, and by one flag in category 3.
                    case 2:
                        item.sizeTier = currentBytes[1];
                        item.sizeClass = currentBytes[2];
                        item.statPercent = currentBytes[3];
                        item.weaponSubType = currentBytes[4];
                        item.minAttack = currentShorts[1];
                        item.maxAttack = currentShorts[2];
                        item.defenseBonus = currentShorts[3];
                        item.dodgeRate = currentShorts[4];
                        item.critRate = currentShorts[5];
                        item.hitRate = currentShorts[6];
                        item.hpBonus = currentShorts[7];
                        item.mpBonus = currentShorts[8];
                        item.expBonus = currentShorts[9];
                        item.evade = currentShorts[10];
                        item.requiredLevel = currentShorts[11];
                        item.resistances = currentShortGrids[0];
                        item.extraEffects = currentShortGrids[1];
                        item.description2 = currentStrings[2];
                        item.description3 = currentStrings[3];
                        item.power = currentExtra[0];
                        item.hits = currentExtra[1];
                        break;
                    case 3:
                        item.sizeTier = currentBytes[1];
                        item.sizeClass = currentBytes[2];
                        item.statPercent = currentBytes[3];
                        item.weaponSubType = currentBytes[4];
                        item.minAttack = currentShorts[1];
                        item.maxAttack = currentShorts[2];
                        item.defenseBonus = currentShorts[3];
                        item.shield = currentShorts[4];
                        item.dodgeRate = currentShorts[5];
                        item.critRate = currentShorts[6];
                        item.hitRate = currentShorts[7];
                        item.hpBonus = currentShorts[8];
                        item.mpBonus = currentShorts[9];
                        item.expBonus = currentShorts[10];
                        item.evade = currentShorts[11];
                        item.requiredLevel = currentShorts[12];
                        item.flag13 = currentFlags[0];
                        item.resistances = currentShortGrids[0];
                        item.extraEffects = currentShortGrids[1];
                        item.description2 = currentStrings[2];
                        item.description3 = currentStrings[3];
                        item.power = currentExtra[0];
                        item.hits = currentExtra[1];
                }
                // Read for every table 2 row, including unknown categories, from the two end slots
                // that readRow filled with the footer bytes.
                item.footerA = currentBytes[currentBytes.length - 2];
                item.footerB = currentBytes[currentBytes.length - 1];
        }

        // Shared fields set for every table and category; group takes the low byte of tableId and
        // category is the value stored in the row.
        item.name = currentStrings[0];
        item.subtitle = currentStrings[1];
        item.id = currentShorts[0];
        item.group = (byte)tableId;
        item.category = currentBytes[0];
        return item;
    }
}
