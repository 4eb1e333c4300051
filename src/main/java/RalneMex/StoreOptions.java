/*
 * Holds one set of public, mutable settings, with named constants for bit flags, modes, access
 * bits, sort values, date and time patterns and deletion modes. The constructor fills in defaults.
 * The four has methods test bits in the integer fields. clone returns a new instance carrying the
 * same value in every field.
 */
package RalneMex;

public class StoreOptions {

    /**
     * The FLAG, HANDLE_BIT and ACCESS_BIT constants are single powers of two. They can be OR-ed
     * together into the integer fields and tested one by one with the matching has method.
     */
    public static final int FLAG_PRIMARY = 1;

    public static final int FLAG_SECONDARY = 2;

    public static final int FLAG_TERTIARY = 4;

    /** No mode specified. */
    public static final int MODE_NONE = 0;

    /** Single mode. */
    public static final int MODE_SINGLE = 1;

    /** Double mode. */
    public static final int MODE_DOUBLE = 2;

    /** Triple mode. */
    public static final int MODE_TRIPLE = 3;

    /** Quad mode. */
    public static final int MODE_QUAD = 4;

    /** Quint mode. */
    public static final int MODE_QUINT = 5;

    /** Sext mode. */
    public static final int MODE_SEXT = 6;

    /** Handle flag bit 1. */
    public static final int HANDLE_BIT_1 = 1;

    /** Handle flag bit 2. */
    public static final int HANDLE_BIT_2 = 2;

    /** Handle flag bit 3. */
    public static final int HANDLE_BIT_3 = 4;

    /** Handle flag bit 4. */
    public static final int HANDLE_BIT_4 = 8;

    /** Handle flag bit 5. */
    public static final int HANDLE_BIT_5 = 16;

    /** Handle flag bit 6. */
    public static final int HANDLE_BIT_6 = 32;

    /** Access flag bit 1. */
    public static final int ACCESS_BIT_1 = 1;

    /** Access flag bit 2. */
    public static final int ACCESS_BIT_2 = 2;

    /** Access flag bit 3. */
    public static final int ACCESS_BIT_3 = 4;

    /** No access. */
    public static final int ACCESS_NONE = 0;

    public static final int ACCESS_ONE = 1;

    /**
     * SORT_ONE and SORT_ASC share the value 1. The constructor's default sortOrder of -1 is none
     * of these named values.
     */
    public static final int SORT_ONE = 1;

    public static final int SORT_TWO = 2;

    public static final int SORT_NONE = 0;

    public static final int SORT_ASC = 1;

    /** Date and time format pattern. */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";

    /** Date format pattern. */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /** Time format pattern. */
    public static final String TIME_FORMAT = "HH:mm:ss.fff";

    /** do not perform any actual deletion. */
    public static final String SKIP_DELETE = "SkipDelete";

    /** perform soft deletion. */
    public static final String SOFT_DELETE = "SoftDelete";

    /** perform hard deletion. */
    public static final String HARD_DELETE = "HardDelete";

    /**
     * A bit set of FLAG values, read through hasFlag.
     */
    public int flags;

    public int options;

    /**
     * A bit set of HANDLE_BIT values, read through hasHandling.
     */
    public int handling;

    public boolean useCache;

    public int retryCount;

    public int batchSize;

    public int maxDepth;

    public int timeoutSeconds;

    public String namePrefix;

    public String nameSuffix;

    public boolean strictMode;

    public int sortOrder;

    public boolean followLinks;

    public int pageSize;

    public boolean verbose;

    public boolean recursive;

    public int startIndex;

    public int endIndex;

    public boolean autoFlush;

    public String dateFormat;

    public int extras;

    public boolean enabled;

    public String rootPath;

    public String tempPath;

    public boolean compressed;

    public String encoding;

    public boolean sync;

    public int threadCount;

    public boolean allowRetry;

    public boolean checkChecksum;

    public boolean dryRun;

    public boolean overwrite;

    public boolean skipErrors;

    public boolean trimNames;

    public String label;

    public ProgressListener listener;

    /**
     * flags starts as 1|2 = 3, and handling as 8|16|32|2 = 58. Because those constants are
     * distinct bits, OR here equals their sum. label and listener are not assigned, so they keep
     * Java's default of null.
     */
    public StoreOptions() {
        this.flags = FLAG_PRIMARY | FLAG_SECONDARY;
        this.options = 0;
        this.handling = HANDLE_BIT_4 | HANDLE_BIT_5 | HANDLE_BIT_6 | HANDLE_BIT_2;
        this.useCache = false;
        this.retryCount = 0;
        this.batchSize = 100;
        this.maxDepth = -1;
        this.timeoutSeconds = 300;
        this.namePrefix = null;
        this.nameSuffix = null;
        this.strictMode = false;
        this.sortOrder = -1;
        this.followLinks = true;
        this.pageSize = 1;
        this.verbose = false;
        this.recursive = true;
        this.startIndex = -1;
        this.endIndex = 1;
        this.autoFlush = true;
        this.dateFormat = null;
        this.extras = 0;
        this.enabled = false;
        this.rootPath = null;
        this.tempPath = null;
        this.compressed = false;
        this.encoding = null;
        this.sync = false;
        this.threadCount = 0;
        this.allowRetry = true;
        this.checkChecksum = true;
        this.dryRun = false;
        this.overwrite = false;
        this.skipErrors = false;
        this.trimNames = true;
    }

    /**
     * The result is true when any bit of flagBit is also set in flags, not only when all of them
     * are. With the default flags of 3, hasFlag(FLAG_TERTIARY) gives 3&4 = 0, so false. hasFlag(6)
     * gives 3&6 = 2, so true. An argument of 0 always yields false. Because the test is "> 0", a
     * match on bit 31 alone yields a negative value and so returns false. hasHandling, hasOption
     * and hasExtra use the same rule on their own fields.
     */
    public boolean hasFlag(int flagBit) {
        return (flags & flagBit) > 0;
    }

    public boolean hasHandling(int handleBit) {
        return (handling & handleBit) > 0;
    }

    public boolean hasOption(int optionBit) {
        return (options & optionBit) > 0;
    }

    public boolean hasExtra(int extraBit) {
        return (extras & extraBit) > 0;
    }

    /**
     * This builds the copy through the constructor rather than Object.clone, so it needs no
     * Cloneable and throws no CloneNotSupportedException. Primitive fields are copied by value.
     * The String fields and listener are copied by reference, so both instances share the same
     * listener object.
     */
    @Override
    public StoreOptions clone() {
        // The constructor's defaults are set first, and each one is then overwritten from this
        // instance below. A field added to the class but left out of this list would keep its
        // default in the copy.
        StoreOptions clone = new StoreOptions();
        clone.flags = this.flags;
        clone.options = this.options;
        clone.handling = this.handling;
        clone.useCache = this.useCache;
        clone.retryCount = this.retryCount;
        clone.batchSize = this.batchSize;
        clone.maxDepth = this.maxDepth;
        clone.timeoutSeconds = this.timeoutSeconds;
        clone.namePrefix = this.namePrefix;
        clone.nameSuffix = this.nameSuffix;
        clone.strictMode = this.strictMode;
        clone.sortOrder = this.sortOrder;
        clone.followLinks = this.followLinks;
        clone.pageSize = this.pageSize;
        clone.verbose = this.verbose;
        clone.recursive = this.recursive;
        clone.startIndex = this.startIndex;
        clone.endIndex = this.endIndex;
        clone.autoFlush = this.autoFlush;
        clone.dateFormat = this.dateFormat;
        clone.extras = this.extras;
        clone.enabled = this.enabled;
        clone.rootPath = this.rootPath;
        clone.tempPath = this.tempPath;
        clone.compressed = this.compressed;
        clone.encoding = this.encoding;
        clone.sync = this.sync;
        clone.threadCount = this.threadCount;
        clone.allowRetry = this.allowRetry;
        clone.checkChecksum = this.checkChecksum;
        clone.dryRun = this.dryRun;
        clone.overwrite = this.overwrite;
        clone.skipErrors = this.skipErrors;
        clone.trimNames = this.trimNames;
        clone.label = this.label;
        clone.listener = this.listener;
        return clone;
    }
}
