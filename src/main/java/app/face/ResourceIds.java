/*
 * Holds integer resource identifiers, grouped by kind into nested classes, plus attribute arrays
 * with matching position fields for reading styled attributes. Each field's value equals the hex
 * digits in its own name, so a field is found by the identifier it holds. Every field is public
 * static and not final, so Java reads it at run time instead of inlining it into callers, and no
 * field can serve as a switch case label. The StyleableIds arrays repeat, as literals, the
 * attribute IDs declared in AttrIds, and each index field gives one attribute's position in its
 * array.
 */
package app.face;

public final class ResourceIds {
    /**
     * Attribute identifiers in three consecutive runs: six from 0x7f030251, six from 0x7f0303d1
     * and fifteen from 0x7f030530. Each run appears again, in the same ascending order, as one
     * StyleableIds array. Adding or removing an attribute here therefore means updating that array
     * and its index fields together.
     */
    public static final class AttrIds {
        /**
         * The group arrays in StyleableIds were filled from literals rather than from these
         * fields. Assigning a new value to a field here does not change the copy already stored in
         * an array.
         */
        public static int res_7f030251 = 0x7f030251;
        public static int res_7f030252 = 0x7f030252;
        public static int res_7f030253 = 0x7f030253;
        public static int res_7f030254 = 0x7f030254;
        public static int res_7f030255 = 0x7f030255;
        public static int res_7f030256 = 0x7f030256;
        public static int res_7f0303d1 = 0x7f0303d1;
        public static int res_7f0303d2 = 0x7f0303d2;
        public static int res_7f0303d3 = 0x7f0303d3;
        public static int res_7f0303d4 = 0x7f0303d4;
        public static int res_7f0303d5 = 0x7f0303d5;
        public static int res_7f0303d6 = 0x7f0303d6;
        public static int res_7f030530 = 0x7f030530;
        public static int res_7f030531 = 0x7f030531;
        public static int res_7f030532 = 0x7f030532;
        public static int res_7f030533 = 0x7f030533;
        public static int res_7f030534 = 0x7f030534;
        public static int res_7f030535 = 0x7f030535;
        public static int res_7f030536 = 0x7f030536;
        public static int res_7f030537 = 0x7f030537;
        public static int res_7f030538 = 0x7f030538;
        public static int res_7f030539 = 0x7f030539;
        public static int res_7f03053a = 0x7f03053a;
        public static int res_7f03053b = 0x7f03053b;
        public static int res_7f03053c = 0x7f03053c;
        public static int res_7f03053d = 0x7f03053d;
        public static int res_7f03053e = 0x7f03053e;
    }

    /**
     * Color identifiers in two consecutive runs: seven from 0x7f05034e to 0x7f050354, and nine
     * from 0x7f05036c to 0x7f050374.
     */
    public static final class ColorIds {
        public static int res_7f05034e = 0x7f05034e;
        public static int res_7f05034f = 0x7f05034f;
        public static int res_7f050350 = 0x7f050350;
        public static int res_7f050351 = 0x7f050351;
        public static int res_7f050352 = 0x7f050352;
        public static int res_7f050353 = 0x7f050353;
        public static int res_7f050354 = 0x7f050354;
        public static int res_7f05036c = 0x7f05036c;
        public static int res_7f05036d = 0x7f05036d;
        public static int res_7f05036e = 0x7f05036e;
        public static int res_7f05036f = 0x7f05036f;
        public static int res_7f050370 = 0x7f050370;
        public static int res_7f050371 = 0x7f050371;
        public static int res_7f050372 = 0x7f050372;
        public static int res_7f050373 = 0x7f050373;
        public static int res_7f050374 = 0x7f050374;
    }

    /**
     * Dimension identifiers, 29 in all. They fall in short consecutive runs, such as the fifteen
     * from 0x7f060058 to 0x7f060066, plus the single value 0x7f060245.
     */
    public static final class DimenIds {
        public static int res_7f060058 = 0x7f060058;
        public static int res_7f060059 = 0x7f060059;
        public static int res_7f06005a = 0x7f06005a;
        public static int res_7f06005b = 0x7f06005b;
        public static int res_7f06005c = 0x7f06005c;
        public static int res_7f06005d = 0x7f06005d;
        public static int res_7f06005e = 0x7f06005e;
        public static int res_7f06005f = 0x7f06005f;
        public static int res_7f060060 = 0x7f060060;
        public static int res_7f060061 = 0x7f060061;
        public static int res_7f060062 = 0x7f060062;
        public static int res_7f060063 = 0x7f060063;
        public static int res_7f060064 = 0x7f060064;
        public static int res_7f060065 = 0x7f060065;
        public static int res_7f060066 = 0x7f060066;
        public static int res_7f0600b7 = 0x7f0600b7;
        public static int res_7f0600b8 = 0x7f0600b8;
        public static int res_7f0600b9 = 0x7f0600b9;
        public static int res_7f060245 = 0x7f060245;
        public static int res_7f060355 = 0x7f060355;
        public static int res_7f060356 = 0x7f060356;
        public static int res_7f060357 = 0x7f060357;
        public static int res_7f060358 = 0x7f060358;
        public static int res_7f060359 = 0x7f060359;
        public static int res_7f060390 = 0x7f060390;
        public static int res_7f060391 = 0x7f060391;
        public static int res_7f060392 = 0x7f060392;
        public static int res_7f060393 = 0x7f060393;
        public static int res_7f060394 = 0x7f060394;
    }

    /**
     * Only two boolean identifiers, and they are not adjacent.
     */
    public static final class BoolIds {
        public static int res_7f070077 = 0x7f070077;
        public static int res_7f070144 = 0x7f070144;
    }

    /**
     * Drawable identifiers. The largest block is the 41 consecutive values from 0x7f0902a9 to
     * 0x7f0902d1 (0x2d1 − 0x2a9 + 1 = 41). The rest are pairs, short runs or single values.
     */
    public static final class DrawableIds {
        public static int res_7f09001d = 0x7f09001d;
        public static int res_7f09001e = 0x7f09001e;
        public static int res_7f0900c8 = 0x7f0900c8;
        public static int res_7f0900c9 = 0x7f0900c9;
        public static int res_7f0900cd = 0x7f0900cd;
        public static int res_7f0900ce = 0x7f0900ce;
        public static int res_7f0900cf = 0x7f0900cf;
        public static int res_7f0900d0 = 0x7f0900d0;
        public static int res_7f0900d1 = 0x7f0900d1;
        public static int res_7f0900d2 = 0x7f0900d2;
        public static int res_7f0900d3 = 0x7f0900d3;
        public static int res_7f090152 = 0x7f090152;
        public static int res_7f090181 = 0x7f090181;
        public static int res_7f09018e = 0x7f09018e;
        public static int res_7f09019b = 0x7f09019b;
        public static int res_7f09019c = 0x7f09019c;
        public static int res_7f09019d = 0x7f09019d;
        public static int res_7f09019e = 0x7f09019e;
        public static int res_7f09019f = 0x7f09019f;
        public static int res_7f0901a0 = 0x7f0901a0;
        public static int res_7f090243 = 0x7f090243;
        public static int res_7f090247 = 0x7f090247;
        public static int res_7f0902a9 = 0x7f0902a9;
        public static int res_7f0902aa = 0x7f0902aa;
        public static int res_7f0902ab = 0x7f0902ab;
        public static int res_7f0902ac = 0x7f0902ac;
        public static int res_7f0902ad = 0x7f0902ad;
        public static int res_7f0902ae = 0x7f0902ae;
        public static int res_7f0902af = 0x7f0902af;
        public static int res_7f0902b0 = 0x7f0902b0;
        public static int res_7f0902b1 = 0x7f0902b1;
        public static int res_7f0902b2 = 0x7f0902b2;
        public static int res_7f0902b3 = 0x7f0902b3;
        public static int res_7f0902b4 = 0x7f0902b4;
        public static int res_7f0902b5 = 0x7f0902b5;
        public static int res_7f0902b6 = 0x7f0902b6;
        public static int res_7f0902b7 = 0x7f0902b7;
        public static int res_7f0902b8 = 0x7f0902b8;
        public static int res_7f0902b9 = 0x7f0902b9;
        public static int res_7f0902ba = 0x7f0902ba;
        public static int res_7f0902bb = 0x7f0902bb;
        public static int res_7f0902bc = 0x7f0902bc;
        public static int res_7f0902bd = 0x7f0902bd;
        public static int res_7f0902be = 0x7f0902be;
        public static int res_7f0902bf = 0x7f0902bf;
        public static int res_7f0902c0 = 0x7f0902c0;
        public static int res_7f0902c1 = 0x7f0902c1;
        public static int res_7f0902c2 = 0x7f0902c2;
        public static int res_7f0902c3 = 0x7f0902c3;
        public static int res_7f0902c4 = 0x7f0902c4;
        public static int res_7f0902c5 = 0x7f0902c5;
        public static int res_7f0902c6 = 0x7f0902c6;
        public static int res_7f0902c7 = 0x7f0902c7;
        public static int res_7f0902c8 = 0x7f0902c8;
        public static int res_7f0902c9 = 0x7f0902c9;
        public static int res_7f0902ca = 0x7f0902ca;
        public static int res_7f0902cb = 0x7f0902cb;
        public static int res_7f0902cc = 0x7f0902cc;
        public static int res_7f0902cd = 0x7f0902cd;
        public static int res_7f0902ce = 0x7f0902ce;
        public static int res_7f0902cf = 0x7f0902cf;
        public static int res_7f0902d0 = 0x7f0902d0;
        public static int res_7f0902d1 = 0x7f0902d1;
        public static int res_7f09035e = 0x7f09035e;
        public static int res_7f090362 = 0x7f090362;
        public static int res_7f090381 = 0x7f090381;
        public static int res_7f0903c6 = 0x7f0903c6;
        public static int res_7f0903e6 = 0x7f0903e6;
        public static int res_7f0903f7 = 0x7f0903f7;
        public static int res_7f0903f8 = 0x7f0903f8;
        public static int res_7f0903f9 = 0x7f0903f9;
        public static int res_7f0903fa = 0x7f0903fa;
        public static int res_7f0903fb = 0x7f0903fb;
        public static int res_7f090465 = 0x7f090465;
        public static int res_7f090466 = 0x7f090466;
        public static int res_7f090467 = 0x7f090467;
    }

    /**
     * Layout identifiers, fifteen in all. The only long consecutive stretch is the eight values
     * from 0x7f0c0116 to 0x7f0c011d. Values skipped in the sequence, such as 0x7f0c0023, have no
     * field here.
     */
    public static final class LayoutIds {
        public static int res_7f0c001e = 0x7f0c001e;
        public static int res_7f0c0020 = 0x7f0c0020;
        public static int res_7f0c0021 = 0x7f0c0021;
        public static int res_7f0c0022 = 0x7f0c0022;
        public static int res_7f0c0024 = 0x7f0c0024;
        public static int res_7f0c002d = 0x7f0c002d;
        public static int res_7f0c00da = 0x7f0c00da;
        public static int res_7f0c0116 = 0x7f0c0116;
        public static int res_7f0c0117 = 0x7f0c0117;
        public static int res_7f0c0118 = 0x7f0c0118;
        public static int res_7f0c0119 = 0x7f0c0119;
        public static int res_7f0c011a = 0x7f0c011a;
        public static int res_7f0c011b = 0x7f0c011b;
        public static int res_7f0c011c = 0x7f0c011c;
        public static int res_7f0c011d = 0x7f0c011d;
    }

    /**
     * Twenty-two menu identifiers: six from 0x7f0f0000, two from 0x7f0f006f, thirteen from
     * 0x7f0f0074 to 0x7f0f0080, and the single value 0x7f0f0082.
     */
    public static final class MenuIds {
        public static int res_7f0f0000 = 0x7f0f0000;
        public static int res_7f0f0001 = 0x7f0f0001;
        public static int res_7f0f0002 = 0x7f0f0002;
        public static int res_7f0f0003 = 0x7f0f0003;
        public static int res_7f0f0004 = 0x7f0f0004;
        public static int res_7f0f0005 = 0x7f0f0005;
        public static int res_7f0f006f = 0x7f0f006f;
        public static int res_7f0f0070 = 0x7f0f0070;
        public static int res_7f0f0074 = 0x7f0f0074;
        public static int res_7f0f0075 = 0x7f0f0075;
        public static int res_7f0f0076 = 0x7f0f0076;
        public static int res_7f0f0077 = 0x7f0f0077;
        public static int res_7f0f0078 = 0x7f0f0078;
        public static int res_7f0f0079 = 0x7f0f0079;
        public static int res_7f0f007a = 0x7f0f007a;
        public static int res_7f0f007b = 0x7f0f007b;
        public static int res_7f0f007c = 0x7f0f007c;
        public static int res_7f0f007d = 0x7f0f007d;
        public static int res_7f0f007e = 0x7f0f007e;
        public static int res_7f0f007f = 0x7f0f007f;
        public static int res_7f0f0080 = 0x7f0f0080;
        public static int res_7f0f0082 = 0x7f0f0082;
    }

    /**
     * Ninety string identifiers declared out of numeric order. Each initializer is an independent
     * literal, so reordering or appending lines changes no value, and a field is reached only
     * through its name.
     */
    public static final class StringIds {
        /**
         * First value of the eighteen from 0x7f1202a3 to 0x7f1202b4. Its members alternate with
         * other values down to 0x7f1202af and then sit on consecutive lines up to 0x7f1202b4.
         */
        public static int res_7f1202a3 = 0x7f1202a3;
        public static int res_7f12032e = 0x7f12032e;
        public static int res_7f1202a4 = 0x7f1202a4;
        public static int res_7f120334 = 0x7f120334;
        public static int res_7f1202a5 = 0x7f1202a5;
        public static int res_7f120335 = 0x7f120335;
        public static int res_7f1202a6 = 0x7f1202a6;
        public static int res_7f120336 = 0x7f120336;
        public static int res_7f1202a7 = 0x7f1202a7;
        public static int res_7f120337 = 0x7f120337;
        public static int res_7f1202a8 = 0x7f1202a8;
        public static int res_7f120342 = 0x7f120342;
        public static int res_7f1202a9 = 0x7f1202a9;
        public static int res_7f120343 = 0x7f120343;
        public static int res_7f1202aa = 0x7f1202aa;
        public static int res_7f120344 = 0x7f120344;
        public static int res_7f1202ab = 0x7f1202ab;
        public static int res_7f120345 = 0x7f120345;
        public static int res_7f1202ac = 0x7f1202ac;
        public static int res_7f120346 = 0x7f120346;
        public static int res_7f1202ad = 0x7f1202ad;
        public static int res_7f120347 = 0x7f120347;
        public static int res_7f1202ae = 0x7f1202ae;
        public static int res_7f120511 = 0x7f120511;
        public static int res_7f1202af = 0x7f1202af;
        public static int res_7f1202b0 = 0x7f1202b0;
        public static int res_7f1202b1 = 0x7f1202b1;
        public static int res_7f1202b2 = 0x7f1202b2;
        public static int res_7f1202b3 = 0x7f1202b3;
        public static int res_7f1202b4 = 0x7f1202b4;
        public static int res_7f1202f3 = 0x7f1202f3;
        public static int res_7f1202f6 = 0x7f1202f6;
        public static int res_7f1202f7 = 0x7f1202f7;
        public static int res_7f1202f8 = 0x7f1202f8;
        public static int res_7f1202f9 = 0x7f1202f9;
        public static int res_7f1202fa = 0x7f1202fa;
        public static int res_7f1202fb = 0x7f1202fb;
        public static int res_7f1202fc = 0x7f1202fc;
        /**
         * From here to the end, lines alternate between two ascending sequences of 26 values each.
         * One runs from 0x7f12001e up to 0x7f1202a2. The other runs from 0x7f1202fd up to
         * 0x7f12032d.
         */
        public static int res_7f12001e = 0x7f12001e;
        public static int res_7f1202fd = 0x7f1202fd;
        public static int res_7f120098 = 0x7f120098;
        public static int res_7f1202fe = 0x7f1202fe;
        public static int res_7f1200aa = 0x7f1200aa;
        public static int res_7f1202ff = 0x7f1202ff;
        public static int res_7f1200ab = 0x7f1200ab;
        public static int res_7f120300 = 0x7f120300;
        public static int res_7f1200ac = 0x7f1200ac;
        public static int res_7f120301 = 0x7f120301;
        public static int res_7f1200ad = 0x7f1200ad;
        public static int res_7f120302 = 0x7f120302;
        public static int res_7f1200ae = 0x7f1200ae;
        public static int res_7f120303 = 0x7f120303;
        public static int res_7f1200b4 = 0x7f1200b4;
        public static int res_7f120304 = 0x7f120304;
        public static int res_7f1200f8 = 0x7f1200f8;
        public static int res_7f120305 = 0x7f120305;
        public static int res_7f1200f9 = 0x7f1200f9;
        public static int res_7f120306 = 0x7f120306;
        public static int res_7f120239 = 0x7f120239;
        public static int res_7f120307 = 0x7f120307;
        public static int res_7f12023a = 0x7f12023a;
        public static int res_7f120308 = 0x7f120308;
        public static int res_7f12023b = 0x7f12023b;
        public static int res_7f120309 = 0x7f120309;
        public static int res_7f12023d = 0x7f12023d;
        public static int res_7f12030a = 0x7f12030a;
        public static int res_7f120259 = 0x7f120259;
        public static int res_7f12030b = 0x7f12030b;
        public static int res_7f12025a = 0x7f12025a;
        public static int res_7f12030c = 0x7f12030c;
        public static int res_7f120272 = 0x7f120272;
        public static int res_7f12030d = 0x7f12030d;
        public static int res_7f12029a = 0x7f12029a;
        public static int res_7f12030e = 0x7f12030e;
        public static int res_7f12029b = 0x7f12029b;
        public static int res_7f12030f = 0x7f12030f;
        public static int res_7f12029c = 0x7f12029c;
        public static int res_7f120310 = 0x7f120310;
        public static int res_7f12029d = 0x7f12029d;
        public static int res_7f120311 = 0x7f120311;
        public static int res_7f12029e = 0x7f12029e;
        public static int res_7f12031c = 0x7f12031c;
        public static int res_7f12029f = 0x7f12029f;
        public static int res_7f120327 = 0x7f120327;
        public static int res_7f1202a0 = 0x7f1202a0;
        public static int res_7f120328 = 0x7f120328;
        public static int res_7f1202a1 = 0x7f1202a1;
        public static int res_7f120329 = 0x7f120329;
        public static int res_7f1202a2 = 0x7f1202a2;
        public static int res_7f12032d = 0x7f12032d;
    }

    /**
     * Three style identifiers; the last two are consecutive.
     */
    public static final class StyleIds {
        public static int res_7f130168 = 0x7f130168;
        public static int res_7f13036a = 0x7f13036a;
        public static int res_7f13036b = 0x7f13036b;
    }

    /**
     * Pairs each attribute-ID array with index fields, the layout Android's obtainStyledAttributes
     * works with. The returned TypedArray has one slot per array entry, in array order, so passing
     * an index field to a TypedArray getter reads the attribute of the same name. All three arrays
     * are in ascending order and match the AttrIds runs entry for entry.
     */
    public static final class StyleableIds {
        /**
         * Six attributes, 0x7f030251 to 0x7f030256. Their index fields run from 0 to 5.
         */
        public static int[] group_7f030251 = {0x7f030251, 0x7f030252, 0x7f030253, 0x7f030254, 0x7f030255, 0x7f030256};
        /**
         * Each index is the zero-based position of the same-named ID in the array above. For
         * example, 0x7f030253 is the third entry, so its index is 2. Reordering the array without
         * renumbering these fields would make a read return another attribute's value.
         */
        public static int index_7f030251 = 0;
        public static int index_7f030252 = 1;
        public static int index_7f030253 = 2;
        public static int index_7f030254 = 3;
        public static int index_7f030255 = 4;
        public static int index_7f030256 = 5;
        /**
         * Second group of six, 0x7f0303d1 to 0x7f0303d6, numbered 0 to 5 in the same way.
         */
        public static int[] group_7f0303d1 = {0x7f0303d1, 0x7f0303d2, 0x7f0303d3, 0x7f0303d4, 0x7f0303d5, 0x7f0303d6};
        public static int index_7f0303d1 = 0;
        public static int index_7f0303d2 = 1;
        public static int index_7f0303d3 = 2;
        public static int index_7f0303d4 = 3;
        public static int index_7f0303d5 = 4;
        public static int index_7f0303d6 = 5;
        /**
         * Fifteen consecutive attributes, 0x7f030530 to 0x7f03053e. Because they are consecutive,
         * each index equals the ID minus 0x7f030530; for example, 0x7f03053a − 0x7f030530 = 10.
         */
        public static int[] group_7f030530 = {0x7f030530, 0x7f030531, 0x7f030532, 0x7f030533, 0x7f030534, 0x7f030535, 0x7f030536, 0x7f030537, 0x7f030538, 0x7f030539, 0x7f03053a, 0x7f03053b, 0x7f03053c, 0x7f03053d, 0x7f03053e};
        public static int index_7f030530 = 0;
        public static int index_7f030531 = 1;
        public static int index_7f030532 = 2;
        public static int index_7f030533 = 3;
        public static int index_7f030534 = 4;
        public static int index_7f030535 = 5;
        public static int index_7f030536 = 6;
        public static int index_7f030537 = 7;
        public static int index_7f030538 = 8;
        public static int index_7f030539 = 9;
        public static int index_7f03053a = 10;
        public static int index_7f03053b = 11;
        public static int index_7f03053c = 12;
        public static int index_7f03053d = 13;
        /**
         * Last of the fifteen entries, so its index is the array length minus one: 15 − 1 = 14.
         */
        public static int index_7f03053e = 14;
    }
}
