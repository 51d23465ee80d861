/*
 * Mutable holder for stamp layout, text styling and camera options, each starting from the default
 * in its field initializer. Most methods read or write one field. The exceptions are seven string
 * properties whose setters and getters both turn null into an empty string, getLayoutMode, which
 * derives a value from showHeader while layoutMode is -1, and applyFreeVersionLimits, which
 * overwrites four fields at once. No setter checks ranges or relations between fields, so callers
 * must keep values such as minSize and maxSize, or startIndex and endIndex, consistent themselves.
 */
package settings;

import android.graphics.Bitmap;

/**
 * StampSettings contains options for stamp generation.
 */
public class StampSettings {

    /**
     * rotation starts at 0 and is stored as given, with no wrapping or range check.
     */
    private int rotation;
    /**
     * Colors are packed ints passed through unchanged; nothing here splits them into channels.
     */
    private int backgroundColor = 0xFFF0A015;
    private boolean centered = false;
    /**
     * offset starts at 0 and may be set negative; nothing here clamps it.
     */
    private int offset = 0;
    /**
     * prefix, suffix, author and composer start empty, and their accessors keep them non-null.
     */
    private String prefix = "";
    private String suffix = "";
    private String author = "";
    private String composer = "";
    /**
     * mode starts at 1 and is stored as given with no range check.
     */
    private int mode = 1;
    private boolean smoothing = false;
    /**
     * quality is independent of photoQuality below, which has the same default of 95; setting one
     * never changes the other.
     */
    private int quality = 95;
    private String album = "";
    private String genre = "";
    /**
     * minWidth starts at 0 because it has no initializer.
     */
    private int minWidth;
    
    public int getRotation() {
        return rotation;
    }
    
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * dimmed and invert have no initializer, so they start false.
     */
    private boolean dimmed;
    /**
     * minSize and maxSize both start at 25; nothing enforces minSize <= maxSize.
     */
    private int minSize = 25;
    private int maxSize = 25;
    private String notes = "";
    /**
     * textColor and textBorderColor share the same default but are separate fields.
     */
    private int textColor = 0xFF322000;
    private boolean invert;
    /**
     * scale starts at 1.0f; setScale also accepts zero or negative values.
     */
    private float scale = 1.0f;
    private int leftMargin = 0;
    private int topMargin = 0;
    /**
     * startIndex and endIndex both start at 0 and are not checked against each other or against
     * pageCount.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    /**
     * selected starts at 0 and is not checked against any list size.
     */
    private int selected = 0;
    private boolean enabled = false;
    /**
     * sortOrder and sortKey are independent; setting one leaves the other unchanged.
     */
    private int sortOrder = 0;

    /**
     * searchText, album and genre keep their empty default through null-safe accessors, unlike
     * sortKey, which stores null as given.
     */
    private String searchText = "";
    private String sortKey = "";
    /**
     * The value -1 marks layoutMode as unset; getLayoutMode then answers from showHeader instead
     * of this field.
     */
    private int layoutMode = -1;
    private int pageCount = 0;
    private boolean visible = false;

    /**
     * gravity starts at 0 and is passed through as an int with no mapping.
     */
    private int gravity = 0;
    /**
     * showHeader starts true, so a fresh instance reports layout mode 1.
     */
    private boolean showHeader = true;
    private boolean showFooter = true;
    private boolean wrapText = false;
    /**
     * autoScroll starts true, while wrapText, bold, underline and italic start false.
     */
    private boolean autoScroll = true;
    private boolean bold = false;
    private boolean underline = false;
    private boolean italic = false;

    /**
     * The four show flags start false and are independent of showHeader and showFooter.
     */
    private boolean showCover = false;
    private boolean showTitle = false;
    private boolean showTime = false;
    private boolean showRating = false;

    public String getAlbum() {
        // The null check guards the field even though setAlbum already maps null to an empty
        // string, so this getter never returns null.
        return (album == null)? "" : album;
    }

    public void setAlbum(String album) {
        this.album = album != null ? album : "";
    }

    public String getGenre() {
        return (genre == null)? "" : genre;
    }

    public void setGenre(String genre) {
        this.genre = genre != null ? genre : "";
    }

    public String getSearchText() {
        return (searchText == null)? "" : searchText;
    }

    /**
     * A null argument clears the search to an empty string instead of storing null.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText != null ? searchText : "";
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    /**
     * hidden and locked start false and change only through their setters.
     */
    private boolean hidden = false;
    private boolean locked = false;

    public String getSortKey() {
        // Unlike the null-safe strings, sortKey can come back null after setSortKey(null).
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
    
    public int getGravity() {
        return gravity;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPrefix() {
        return (prefix == null)? "" : prefix;
    }

    public void setShowCover(boolean showCover) {
        this.showCover = showCover;
    }

    public String getSuffix() {
        return (suffix == null)? "" : suffix;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public int getQuality() {
        return quality;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public float getScale() {
        return scale;
    }

    public String getNotes() {
        // notes starts empty, but setNotes stores null as given, so this can return null.
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setPrefix(String prefix) {
        this.prefix = (prefix != null)? prefix : "";
    }

    public int getMode() {
        return mode;
    }

    public void setShowRating(boolean showRating) {
        this.showRating = showRating;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setSuffix(String suffix) {
        this.suffix = (suffix != null)? suffix : "";
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * Stored as given; values outside 0 to 100 are not rejected here.
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }
    
    public int getMinSize() {
        return minSize;
    }
    
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Worked case: a fresh instance has layoutMode -1 and showHeader true, so this returns 1;
     * after setShowHeader(false) it returns 3; after setLayoutMode(2) it returns 2 whatever
     * showHeader holds.
     */
    public int getLayoutMode() {
        // unset layout mode defaults by header visibility
        if (layoutMode == -1)
            return (showHeader)? 1 : 3;
        // Any value other than -1, including other negatives, is returned unchanged.
        return layoutMode;
    }
    
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean getCentered() {
        return centered;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean getDimmed() {
        return dimmed;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public boolean getShowFooter() {
        return showFooter;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public boolean getShowHeader() {
        return showHeader;
    }
    
    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }
    
    public boolean getShowTime() {
        return showTime;
    }

    /**
     * Passing -1 puts the mode back under the control of showHeader.
     */
    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public boolean getInvert() {
        return invert;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getShowCover() {
        return showCover;
    }

    public void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
    }

    public boolean getShowTitle() {
        return showTitle;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public boolean getItalic() {
        return italic;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean getShowRating() {
        return showRating;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getSmoothing() {
        return smoothing;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean getWrapText() {
        return wrapText;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public boolean getAutoScroll() {
        return autoScroll;
    }

    public boolean getLocked() {
        return locked;
    }

    public boolean getHidden() {
        return hidden;
    }

    public boolean getBold() {
        return bold;
    }

    public boolean getUnderline() {
        return underline;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    /**
     * While layoutMode is -1, this also changes what getLayoutMode returns.
     */
    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * author and composer both replace null with an empty string, on set and again on get.
     */
    public void setAuthor(String author) {
        this.author = author != null ? author : "";
    }

    public String getAuthor() {
        return (author == null)? "" : author;
    }

    public void setComposer(String composer) {
        this.composer = composer != null ? composer : "";
    }

    public String getComposer() {
        return (composer == null)? "" : composer;
    }

    // the camera row's properties, as the settings database reads and writes them
    private String name = "";
    /**
     * These strings start empty, but their setters store null as given, so their getters can
     * return null.
     */
    private String packageName = "";
    private String directory = "";
    private String className = "";
    /**
     * Fields here with no initializer start false, 0 or 0f; only the ones written with a value
     * differ.
     */
    private boolean turnedOn;
    private String copyDirectory = "";
    /**
     * textSize starts at 25 and is stored independently of minSize and maxSize above.
     */
    private int textSize = 25;
    private boolean includeLocation;
    private boolean deleteOriginal;
    private boolean autoTextSize;
    private int dateTimeFormat;
    private int photoQuality = 95;
    private boolean useFileCreationTime;
    private int textStyle;
    private boolean setUpCompleted;
    private int width;
    private int height;
    /**
     * sizeRatio starts at 0f and width and height at 0; useSizeRatio and useWidthHeight are
     * separate flags, and no setter clears one when the other is set.
     */
    private float sizeRatio;
    private boolean useWidthHeight;
    private boolean useSizeRatio;
    private boolean includeAddress;
    private int addressFormat;
    private int id;
    private boolean autoRotate;
    private int stampPosition;
    /**
     * textBorderWidth starts at 2 even though useTextBorder starts false.
     */
    private int textBorderWidth = 2;
    private int textBorderColor = 0xFF322000;
    private boolean useTextBorder;
    private int textFont;
    private int fileFormat;
    private boolean includeExtraText;
    private String extraText = "";
    /**
     * textMargin starts at 5 with autoTextMargin true, while textSize starts at 25 with
     * autoTextSize false.
     */
    private int textMargin = 5;
    private boolean autoTextMargin = true;
    private String fontFile = "";
    /**
     * textSizeType starts at -1; unlike layoutMode, no getter treats -1 specially.
     */
    private int textSizeType = -1;
    private int locationOption;
    private String directoryUri = "";
    private boolean useDirectoryUri;
    private boolean trialMode;
    /**
     * applyFreeVersionLimits copies this into dateTimeFormat; if it was never set, dateTimeFormat
     * becomes 0.
     */
    private int dateTimeFormatBasic;
    /**
     * versionTrial and trialMode are separate flags; applyFreeVersionLimits clears only trialMode.
     */
    private boolean versionTrial;
    private boolean lowPowerMode;
    private boolean addLogo;
    private String logoFilePath = "";
    private boolean locationOnNewLine;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * directory and copyDirectory are separate paths; neither setter checks that the path exists.
     */
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Booleans in this block use is-prefixed getters, while the earlier stamp booleans use
     * get-prefixed ones, so callers must use the matching name for each group.
     */
    public boolean isTurnedOn() {
        return turnedOn;
    }

    public void setTurnedOn(boolean turnedOn) {
        this.turnedOn = turnedOn;
    }

    public String getCopyDirectory() {
        return copyDirectory;
    }

    public void setCopyDirectory(String copyDirectory) {
        this.copyDirectory = copyDirectory;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public boolean isIncludeLocation() {
        return includeLocation;
    }

    /**
     * includeLocation, includeAddress and locationOption are stored separately; none of these
     * setters updates the others.
     */
    public void setIncludeLocation(boolean includeLocation) {
        this.includeLocation = includeLocation;
    }

    public boolean isDeleteOriginal() {
        return deleteOriginal;
    }

    public void setDeleteOriginal(boolean deleteOriginal) {
        this.deleteOriginal = deleteOriginal;
    }

    public boolean isAutoTextSize() {
        return autoTextSize;
    }

    public void setAutoTextSize(boolean autoTextSize) {
        this.autoTextSize = autoTextSize;
    }

    public int getDateTimeFormat() {
        return dateTimeFormat;
    }

    /**
     * A later applyFreeVersionLimits call overwrites whatever is set here.
     */
    public void setDateTimeFormat(int dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public int getPhotoQuality() {
        return photoQuality;
    }

    public void setPhotoQuality(int photoQuality) {
        this.photoQuality = photoQuality;
    }

    public boolean isUseFileCreationTime() {
        return useFileCreationTime;
    }

    public void setUseFileCreationTime(boolean useFileCreationTime) {
        this.useFileCreationTime = useFileCreationTime;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    public boolean isSetUpCompleted() {
        return setUpCompleted;
    }

    public void setSetUpCompleted(boolean setUpCompleted) {
        this.setUpCompleted = setUpCompleted;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getSizeRatio() {
        return sizeRatio;
    }

    public void setSizeRatio(float sizeRatio) {
        this.sizeRatio = sizeRatio;
    }

    public boolean isUseWidthHeight() {
        return useWidthHeight;
    }

    public void setUseWidthHeight(boolean useWidthHeight) {
        this.useWidthHeight = useWidthHeight;
    }

    public boolean isUseSizeRatio() {
        return useSizeRatio;
    }

    public void setUseSizeRatio(boolean useSizeRatio) {
        this.useSizeRatio = useSizeRatio;
    }

    public boolean isIncludeAddress() {
        return includeAddress;
    }

    public void setIncludeAddress(boolean includeAddress) {
        this.includeAddress = includeAddress;
    }

    public int getAddressFormat() {
        return addressFormat;
    }

    public void setAddressFormat(int addressFormat) {
        this.addressFormat = addressFormat;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAutoRotate() {
        return autoRotate;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    public int getStampPosition() {
        return stampPosition;
    }

    /**
     * Stored as an int code with no range check.
     */
    public void setStampPosition(int stampPosition) {
        this.stampPosition = stampPosition;
    }

    public int getTextBorderWidth() {
        return textBorderWidth;
    }

    public void setTextBorderWidth(int textBorderWidth) {
        this.textBorderWidth = textBorderWidth;
    }

    public int getTextBorderColor() {
        return textBorderColor;
    }

    public void setTextBorderColor(int textBorderColor) {
        this.textBorderColor = textBorderColor;
    }

    public boolean isUseTextBorder() {
        return useTextBorder;
    }

    public void setUseTextBorder(boolean useTextBorder) {
        this.useTextBorder = useTextBorder;
    }

    public int getTextFont() {
        return textFont;
    }

    public void setTextFont(int textFont) {
        this.textFont = textFont;
    }

    public int getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(int fileFormat) {
        this.fileFormat = fileFormat;
    }

    public boolean isIncludeExtraText() {
        return includeExtraText;
    }

    public void setIncludeExtraText(boolean includeExtraText) {
        this.includeExtraText = includeExtraText;
    }

    public String getExtraText() {
        return extraText;
    }

    /**
     * extraText is kept as given whatever includeExtraText holds.
     */
    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public int getTextMargin() {
        return textMargin;
    }

    public void setTextMargin(int textMargin) {
        this.textMargin = textMargin;
    }

    public boolean isAutoTextMargin() {
        return autoTextMargin;
    }

    public void setAutoTextMargin(boolean autoTextMargin) {
        this.autoTextMargin = autoTextMargin;
    }

    public String getFontFile() {
        return fontFile;
    }

    /**
     * An empty fontFile is the value applyFreeVersionLimits restores.
     */
    public void setFontFile(String fontFile) {
        this.fontFile = fontFile;
    }

    public int getTextSizeType() {
        return textSizeType;
    }

    public void setTextSizeType(int textSizeType) {
        this.textSizeType = textSizeType;
    }

    public int getLocationOption() {
        return locationOption;
    }

    public void setLocationOption(int locationOption) {
        this.locationOption = locationOption;
    }

    public String getDirectoryUri() {
        return directoryUri;
    }

    /**
     * directoryUri and directory are stored separately; useDirectoryUri changes neither.
     */
    public void setDirectoryUri(String directoryUri) {
        this.directoryUri = directoryUri;
    }

    public boolean isUseDirectoryUri() {
        return useDirectoryUri;
    }

    public void setUseDirectoryUri(boolean useDirectoryUri) {
        this.useDirectoryUri = useDirectoryUri;
    }

    public boolean isTrialMode() {
        return trialMode;
    }

    public void setTrialMode(boolean trialMode) {
        this.trialMode = trialMode;
    }

    public int getDateTimeFormatBasic() {
        return dateTimeFormatBasic;
    }

    public void setDateTimeFormatBasic(int dateTimeFormatBasic) {
        this.dateTimeFormatBasic = dateTimeFormatBasic;
    }

    public boolean isVersionTrial() {
        return versionTrial;
    }

    public void setVersionTrial(boolean versionTrial) {
        this.versionTrial = versionTrial;
    }

    public boolean isLowPowerMode() {
        return lowPowerMode;
    }

    public void setLowPowerMode(boolean lowPowerMode) {
        this.lowPowerMode = lowPowerMode;
    }

    public boolean isAddLogo() {
        return addLogo;
    }

    /**
     * addLogo and logoFilePath are independent; turning on the flag does not require a path.
     */
    public void setAddLogo(boolean addLogo) {
        this.addLogo = addLogo;
    }

    public String getLogoFilePath() {
        return logoFilePath;
    }

    public void setLogoFilePath(String logoFilePath) {
        this.logoFilePath = logoFilePath;
    }

    public boolean isLocationOnNewLine() {
        return locationOnNewLine;
    }

    public void setLocationOnNewLine(boolean locationOnNewLine) {
        this.locationOnNewLine = locationOnNewLine;
    }

    /**
     * The thumbnail fields start with an empty path, a null bitmap, order 0 and overwriteDate
     * false.
     */
    private String thumbnailPath = "";
    private Bitmap thumbnail;
    private int displayOrder;
    private boolean overwriteDate;
    private String customDate = "";

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * The bitmap is held by reference; this class neither copies nor recycles it.
     */
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public boolean isOverwriteDate() {
        return overwriteDate;
    }

    public void setOverwriteDate(boolean overwriteDate) {
        this.overwriteDate = overwriteDate;
    }

    public String getCustomDate() {
        return customDate;
    }

    /**
     * customDate is stored as text with no parsing; overwriteDate is a separate flag.
     */
    public void setCustomDate(String customDate) {
        this.customDate = customDate;
    }

    // free version without a trial: no trial, the free (built-in) date format, no extra text, the default font
    public void applyFreeVersionLimits() {
        // Clearing trialMode leaves versionTrial, turnedOn and the other flags as they were.
        trialMode = false;
        // The previous dateTimeFormat is lost; calling this method twice gives the same result as
        // calling it once.
        dateTimeFormat = dateTimeFormatBasic;
        // Only the flag is cleared; extraText keeps its content.
        includeExtraText = false;
        // The empty string matches the default of fontFile.
        fontFile = "";
    }
}
