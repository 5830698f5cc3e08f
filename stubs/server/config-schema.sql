-- Stand-in, not app code: the schema of the configuration file (PyxisConfig.db) the data-server
-- stand-in serves from mpc_getConfig.aspx, written once from what config/DBConfig.java and
-- configobjects/* read. Column names are exactly those the code reads (SQLite matches them
-- without regard to case).
--
-- Reading rules (configobjects/ConfigBase.java, util/Utilities.java):
--  * Flags (INTEGER 0/1) are read as text: "0" and NULL are false, anything else is true.
--  * IDs of screens, views, entities and controls are 10 or more, below 10 means "none".
--  * Enum columns hold the codes of constant/Enums.java (e.g. ScreenType 1 = LIST, Type 1 =
--    EDIT_FIELD). Blank (NULL) means the default named in the comment.
--  * Several objects insist on a column count: ScreenConfig >= 57, ViewConfig >= 37,
--    ControlConfig >= 43, EntityConfig >= 8, MenuConfig >= 9, StyleConfig >= 12,
--    ChoiceListConfig >= 3, GraphicalNavConfig >= 5, GlobalScriptConfig exactly 3,
--    EventScriptConfig exactly 2, AppPropertyConfig >= 2.
--  * This is a non-packaged configuration: the packaged-only columns (ScreenConfig.UserGroupID,
--    PlatformID/IsDefault of AppPropertyConfig, StyleConfig and BinaryResourceConfig) are left out,
--    since a UserGroupID column in ScreenConfig is what marks a configuration as packaged.

-- App-wide settings by PropertyID (configobjects/AppProperty.java lists the IDs and defaults).
CREATE TABLE AppPropertyConfig (
	PropertyID INTEGER PRIMARY KEY,
	PropertyValue TEXT
);

-- configobjects/Screen.java
CREATE TABLE ScreenConfig (
	ScreenID INTEGER PRIMARY KEY,
	ScreenName TEXT,
	EntityID INTEGER,
	ScreenType INTEGER,                 -- EScreenType code
	ParentEntityID INTEGER,
	AdditionalColumnID TEXT,            -- comma-separated column names taken from the parent context
	MenuItemImageID INTEGER,            -- BinaryResourceConfig.ResourceID
	StartupLoad INTEGER,
	RotationLock INTEGER,
	EditMode INTEGER,                   -- EEditMode code (1 = ACTION_ONLY)
	DataBehavior INTEGER,               -- EDataBehavior code
	ComparePrefillMode INTEGER,
	CacheRefresh INTEGER,
	CacheAge INTEGER,
	BatchDownload INTEGER,
	AddToBackStack INTEGER,
	AddToRecentStack INTEGER,
	PersistCache INTEGER,
	CacheDepth INTEGER,
	FindAcrossTerritories INTEGER,
	FindBehavior INTEGER,
	MarkAsRead INTEGER,
	SmartCaching INTEGER,
	AlternateRowColors INTEGER,
	HorizontalIndicators INTEGER,
	VerticalIndicator INTEGER,
	DisplayQuickFind INTEGER,
	QuickFindLabel TEXT,
	GroupListLabel TEXT,
	GraphicalNavBarMode INTEGER,        -- EGNBMode code
	HideTitleBar INTEGER,
	ShowEntityIcon INTEGER,
	ShowRowCount INTEGER,
	GroupDropDownMode INTEGER,
	TitleStyleID INTEGER,
	StatusStyleID INTEGER,
	DisplayAsPopup INTEGER,
	ScreenStyleID INTEGER,
	LocalSearchMode INTEGER,            -- ELocalSearchMode code
	GlobalSearchMode INTEGER,           -- EGlobalSearchScreenMode code
	EnableSaveUnconditionally INTEGER,
	ShowViewDropdownOnAlternate INTEGER,
	ShowGlobalSearchOnAlternate INTEGER,
	ShowQuickFindOnAlternate INTEGER,
	MaxPopoverScreenHeight INTEGER,
	ViewDropDownMode INTEGER,           -- EViewSelectionMode code
	ViewSelectorStyleID INTEGER,
	ViewListLabel TEXT,
	IsAuthenticationScreen INTEGER,
	AuthenticationScreenID INTEGER,
	AuthTimeout INTEGER,
	MenuAlias TEXT,
	PortraitBackgroundImageID INTEGER,
	LandscapeBackgroundImageID INTEGER,
	BackgroundImageMode INTEGER,        -- EBackGroundImageMode code
	PopoverScreenWidth INTEGER,
	IsStartupScreen INTEGER
);

-- configobjects/ViewConfig.java, a screen's views are its rows ordered by ViewOrder.
CREATE TABLE ViewConfig (
	ViewID INTEGER PRIMARY KEY,
	ScreenID INTEGER,
	ViewOrder INTEGER,
	ViewName TEXT,
	DisplayName TEXT,
	ShortName TEXT,
	CacheType INTEGER,                  -- ECacheType code, blank = MANUAL_REFRESH (0)
	PollingInterval INTEGER,            -- seconds between refreshes of an AUTO_POLL view
	UploadMode INTEGER,                 -- EUploadMode code, blank = SYNCHRONOUS (0)
	ClientSideSQL TEXT,                 -- query a LOCAL view runs on the local data
	IsSearchResult INTEGER,
	IsFailedUploadView INTEGER,
	IsRecentItemList INTEGER,
	IsVideoView INTEGER,
	AutoDrilldown INTEGER,
	QueryFirst INTEGER,
	GroupByFirstSort INTEGER,
	ShowHeaderRow INTEGER,
	GraphType INTEGER,                  -- EGraphType code, blank = NONE (0)
	ExtendedDataMode INTEGER,           -- EExtendedDataMode code, blank = LIST_GRID (0)
	TouchExtendedDataMode INTEGER,      -- EExtendedDataMode code, blank = as ExtendedDataMode
	ColumnPadding REAL,
	RowPadding INTEGER,
	MoreStyleID INTEGER,                -- StyleConfig.StyleID of the "More" row
	EnableGps INTEGER,
	GpsAccuracy INTEGER,                -- EGpsAccuracy code
	GpsWaitTime INTEGER,                -- seconds
	GpsStaleTime INTEGER,               -- seconds
	GpsWaitingMessage TEXT,             -- texts: blank = the app property default (249-257)
	GpsErrorMessage TEXT,
	WaitingText TEXT,
	QueueUploadText TEXT,
	ConfirmText TEXT,
	EmptyDataText TEXT,
	SavePromptText TEXT,
	OnLoadScriptID INTEGER,             -- EventScriptConfig.EventScriptIntID, 0 = none
	OnSaveScriptID INTEGER
);

-- configobjects/Control.java, a view's controls are its rows ordered by ControlOrder.
CREATE TABLE ControlConfig (
	ControlID INTEGER PRIMARY KEY,
	ViewID INTEGER,
	ControlOrder INTEGER,
	ControlName TEXT,                   -- binds the control to the data column of that name
	Type INTEGER,                       -- EControlType code, required
	Label TEXT,
	HintText TEXT,
	Pane INTEGER,                       -- EPane code, blank = FORM (0)
	Visible INTEGER,
	Editable INTEGER,                   -- EEditableType code, blank or 0 = editable
	HideIfEmpty INTEGER,
	SendOnUpload INTEGER,
	FindField INTEGER,
	IsStickyHeader INTEGER,
	IsStatusText INTEGER,
	IsFindResultsScreenHost INTEGER,
	InputMask TEXT,                     -- a number (choice list ID, text kind) or a format
	MaxLength INTEGER,
	MinValue TEXT,
	MaxValue TEXT,
	MpFormat TEXT,
	UploadDefault TEXT,
	ShowLabel INTEGER,                  -- EShowLabelMode code, blank = SHOWHORIZONTAL (0)
	Justification INTEGER,              -- EJustification code, blank = LEFT (0)
	StyleID INTEGER,
	LabelStyleID INTEGER,
	RolloverStyleID INTEGER,
	RolloverLabelStyleID INTEGER,
	DefaultImageID INTEGER,             -- BinaryResourceConfig.ResourceID
	RollOverImageID INTEGER,
	BackgroundImageMode INTEGER,        -- EBackGroundImageMode code
	SectionControlID INTEGER,           -- the collapsible control holding this one, 0 = none
	ParentControlID INTEGER,            -- the control driving a dependent choice list, 0 = none
	OnClickBehavior INTEGER,            -- EMenuCommand code
	LaunchScreenID INTEGER,
	LaunchViewID INTEGER,
	TargetScreenHostID INTEGER,
	TransitionStyle INTEGER,            -- ETransitionStyle code (the enum names none: read as none)
	MinOrdinality INTEGER,
	MaxOrdinality INTEGER,
	OnChangeScriptID INTEGER,           -- EventScriptConfig.EventScriptIntID, 0 = none
	OnFocusScriptID INTEGER,
	OnUnFocusScriptID INTEGER
);

-- configobjects/Entity.java, a cross (many-to-many) entity has ParentEntityID/ChildEntityID set.
CREATE TABLE EntityConfig (
	EntityID INTEGER PRIMARY KEY,
	DisplayName TEXT,
	PluralEntityName TEXT,
	PrimaryColumn TEXT,
	NameColumn TEXT,
	IsCalendar INTEGER,
	BatchDownload INTEGER,
	TableName TEXT,                     -- table of the local data (PyxisData.db)
	ParentEntityID INTEGER,
	ChildEntityID INTEGER,
	ClientImageID INTEGER
);

-- configobjects/MenuConfig.java, ScreenID 0 holds the system menu items.
CREATE TABLE MenuConfig (
	ScreenID INTEGER,
	CommandID INTEGER,                  -- EMenuCommand code
	MenuAlias TEXT,
	TargetScreenID INTEGER,
	TargetViewID INTEGER,
	HotKey TEXT,                        -- one character, '\' or '^' marks the drilldown item
	IsDefault INTEGER,
	Gesture INTEGER,                    -- EGestureType code
	MenuItemImageID INTEGER,
	MenuItemOrder INTEGER,
	TransitionStyle TEXT
);

-- configobjects/Choice.java and ChoiceList.java, a list's choices ordered by ChoiceOrder.
CREATE TABLE ChoiceListConfig (
	ChoiceListID INTEGER,
	ChoiceValue TEXT,
	DisplayName TEXT,
	ChoiceOrder INTEGER,
	ResourceID INTEGER,
	ChildChoiceListID INTEGER
);

-- configobjects/StyleConfig.java
CREATE TABLE StyleConfig (
	StyleID INTEGER PRIMARY KEY,
	StyleName TEXT,
	FontPoint INTEGER,
	FontBold INTEGER,
	FontItalic INTEGER,
	FontUnderline INTEGER,
	FontColor INTEGER,
	FontFamily TEXT,
	BackgroundColor INTEGER,
	BackgroundColor2 INTEGER,
	BorderStyle INTEGER,
	BorderColor INTEGER,
	Padding TEXT                        -- "left,top,right,bottom"
);

-- Images and other binary resources (DBConfig.getResourceByID).
CREATE TABLE BinaryResourceConfig (
	ResourceID INTEGER PRIMARY KEY,
	ResourceData BLOB
);

-- Image sections (DBConfig.getConvertedImageConfig): each row names a BinaryResourceConfig
-- resource, with two rows, the second is the landscape image.
CREATE TABLE BannerConfig (ResourceID INTEGER);
CREATE TABLE AboutImageConfig (ResourceID INTEGER);
CREATE TABLE TitleBackgroundImageConfig (ResourceID INTEGER);
CREATE TABLE WordmarkConfig (ResourceID INTEGER);
CREATE TABLE TitleIconConfig (ResourceID INTEGER);
CREATE TABLE GraphicalNavSelectionConfig (ResourceID INTEGER);

-- configobjects/GNBConfig.java reads these columns BY POSITION: keep this order.
CREATE TABLE GraphicalNavConfig (
	ScreenID INTEGER,
	ViewID INTEGER,
	DisplayName TEXT,
	SelectedIconID INTEGER,
	UnselectedIconID INTEGER
);

-- configobjects/GlobalScript.java: exactly these 3 columns. Bytecode is compiled Lua.
CREATE TABLE GlobalScriptConfig (
	GlobalScriptIntID INTEGER PRIMARY KEY,
	DisplayName TEXT,
	Bytecode BLOB
);

-- configobjects/EventScript.java: exactly these 2 columns. Bytecode is compiled Lua.
CREATE TABLE EventScriptConfig (
	EventScriptIntID INTEGER PRIMARY KEY,
	Bytecode BLOB
);

-- Per-section timestamps the app sends back for incremental downloads
-- (DBConfig.getTimeStampsFromDB, merged row by row by ConfigResponse.updateTimestamps).
CREATE TABLE DateTime (
	Section TEXT PRIMARY KEY,           -- a table name above
	DateTime TEXT,                      -- as the server writes it, e.g. '01/01/0001 12:00:00 AM'
	RowCount INTEGER
);

-- Not part of the configuration: the version table of the local data file (PyxisData.db) served
-- by mp_dataSync.aspx (DataServer.getDataSyncMetaData, data/DataSyncResponse.java), one row per
-- entity table of that file.
CREATE TABLE METADATA (
	TableName TEXT,
	VersionString TEXT
);
