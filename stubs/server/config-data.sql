-- Stand-in for the app's data server: the rows of the configuration it serves (mpc_getConfig.aspx),
-- run after config-schema.sql when the server starts. Numeric codes are those of constant/Enums.java
-- (EScreenType LIST 1, FORM 2, ADD 3, FIND 4, GLOBAL_SEARCH_RESULT 11, UPLOAD_STATUS 12; EDataBehavior
-- NO_DATA 0, SERVER 1, LOCAL 4; EGestureType TAP 1, SWIPE_LEFT_TO_RIGHT 2, SWIPE_RIGHT_TO_LEFT 3;
-- EMenuCommand as named beside each menu row; EUploadMode, EControlType and EEditableType as named
-- above the view and control rows). Lua scripts are compiled into the Bytecode columns from scripts/.
-- IDs of screens, views, entities and controls are 10 or more (lower IDs are the app's own).
-- Columns left out are NULL, which the app reads as false, 0 or no text.

-- App properties (those left out take AppProperty's defaults).
INSERT INTO AppPropertyConfig (PropertyID, PropertyValue) VALUES
(-1, 'JavaOne Field'),         -- app name
(-2, '1'),                     -- config version
(92, '2'),                     -- push mode: the Android bit (EPushMode.Android)
(233, 'javaone-stub@example.com'), -- push registration account
(94, '5'),                     -- DataGuard: ping after 5 quiet minutes
(143, '1'),                    -- DataGuard security level
(133, '1'),                    -- graphical navigation bar shown
(148, '1'),                    -- device GPS on for the whole app (EGpsAccuracy.FINE)
(150, '30'),                   -- GPS: wait 30 seconds for a fix
(177, '1'),                    -- global search at the top (EGlobalSearchAppMode.TOP)
(179, 'Customers'),            -- global search text
(258, 'Syncing visits...'),    -- snapshot status text
(259, '60');                   -- snapshot (data sync) every 60 minutes

-- Entities: the tables of entities.sql. 13 is the cross entity of Customer (10) and Tag (12); an Account (17) is
-- keyed by its customer, whose form opens it.
INSERT INTO EntityConfig (EntityID, DisplayName, PluralEntityName, PrimaryColumn, NameColumn, IsCalendar,
	BatchDownload, TableName, ParentEntityID, ChildEntityID, ClientImageID) VALUES
(10, 'Customer', 'Customers', 'CustomerID', 'Name', '0', '0', 'Customer', 0, 0, 0),
(11, 'Visit', 'Visits', 'VisitID', 'VisitDate', '0', '0', 'Visit', 0, 0, 0),
(12, 'Tag', 'Tags', 'TagID', 'TagName', '0', '0', 'Tag', 0, 0, 0),
(13, 'Customer tag', 'Customer tags', 'TagID', 'TagID', '0', '0', 'CustomerTag', 10, 12, 0),
(14, 'Rep', 'Reps', 'RepID', 'RepName', '0', '0', 'Rep', 0, 0, 0),
(15, 'Video', 'Videos', 'VideoID', 'Title', '0', '0', 'Video', 0, 0, 0),
(16, 'Credential', 'Credentials', 'CredentialID', 'AuthUser', '0', '0', 'Credential', 0, 0, 0),
(17, 'Account', 'Accounts', 'CustomerID', 'Balance', '0', '0', 'Account', 0, 0, 0);

-- Screens. 100 is the startup screen; 110 is protected by the content-auth screen 109.
INSERT INTO ScreenConfig (ScreenID, ScreenName, MenuAlias, ScreenType, EntityID, ParentEntityID,
	AdditionalColumnID, DataBehavior, IsStartupScreen, AddToBackStack, AddToRecentStack, ShowRowCount,
	IsAuthenticationScreen, AuthenticationScreenID, AuthTimeout, TitleStyleID, StatusStyleID) VALUES
(100, 'Customers',      'Customers',      1,  10, 0,  NULL,         1, '1', '1', '0', '1', '0', 0,   0,  10, 11),
(101, 'Customer',       'Customer',       2,  10, 0,  NULL,         1, '0', '1', '1', '0', '0', 0,   0,  10, 11),
(102, 'NewCustomer',    'New customer',   3,  10, 0,  NULL,         0, '0', '1', '0', '0', '0', 0,   0,  10, 11),
(103, 'FindCustomers',  'Find customers', 4,  10, 0,  NULL,         0, '0', '1', '0', '0', '0', 0,   0,  10, 11),
(104, 'Reps',           'Reps',           1,  14, 0,  NULL,         1, '0', '1', '0', '0', '0', 0,   0,  10, 11),
(105, 'Tags',           'Tags',           1,  12, 0,  NULL,         1, '0', '1', '0', '0', '0', 0,   0,  10, 11),
(106, 'SearchResults',  'Search results', 11, 10, 0,  NULL,         1, '0', '1', '0', '0', '0', 0,   0,  10, 11),
(107, 'Uploads',        'Uploads',        12, 0,  0,  NULL,         0, '0', '1', '0', '0', '0', 0,   0,  10, 11),
(108, 'ProductVideo',   'Product video',  2,  15, 0,  NULL,         1, '0', '1', '0', '0', '0', 0,   0,  10, 11),
(109, 'SignIn',         'Sign in',        2,  16, 0,  NULL,         0, '0', '1', '0', '0', '1', 0,   0,  10, 11),
(110, 'Account',        'Account',        2,  17, 10, 'CustomerID', 1, '0', '1', '0', '0', '0', 109, 15, 10, 11),
(111, 'Visits',         'Visits',         1,  11, 0,  NULL,         4, '0', '1', '0', '1', '0', 0,   0,  10, 11),
(112, 'Visit',          'Visit',          2,  11, 0,  NULL,         4, '0', '1', '0', '0', '0', 0,   0,  10, 11);

-- Views. 1001 holds the find's results; the upload status views are told apart by their name's end;
-- 1080 is a video view; 1110 and 1120 read the synced local data (#Name# is a value of the context).
-- A local list shows every column its SQL selects (DataServer's SelectTask sizes them all): 1110 selects
-- its controls' columns, then only the key that its drilldown to the visit needs (BaseMenuItem).
-- UploadMode is an Enums.EUploadMode code (SYNCHRONOUS 0, ASYNCHRONOUS 1): the customer and visit forms
-- queue their saves.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewOrder, ViewName, DisplayName, IsSearchResult, IsVideoView,
	IsFailedUploadView, UploadMode, ClientSideSQL, OnLoadScriptID) VALUES
(1000, 100, 1, 'CustomerList',    'All customers',  '0', '0', '0', 0, NULL, 0),
(1001, 100, 2, 'CustomerResults', 'Found',          '1', '0', '0', 0, NULL, 0),
(1010, 101, 1, 'CustomerForm',    'Customer',       '0', '0', '0', 1, NULL, 20),
(1020, 102, 1, 'CustomerAdd',     'New customer',   '0', '0', '0', 0, NULL, 0),
(1030, 103, 1, 'CustomerFind',    'Find customers', '0', '0', '0', 0, NULL, 0),
(1040, 104, 1, 'RepList',         'Reps',           '0', '0', '0', 0, NULL, 0),
(1050, 105, 1, 'TagList',         'Tags',           '0', '0', '0', 0, NULL, 0),
(1060, 106, 1, 'SearchResults',   'Search results', '0', '0', '0', 0, NULL, 0),
(1070, 107, 1, 'Uploads_Pending', 'Pending',        '0', '0', '0', 0, NULL, 0),
(1071, 107, 2, 'Uploads_Success', 'Sent',           '0', '0', '0', 0, NULL, 0),
(1072, 107, 3, 'Uploads_Failed',  'Failed',         '0', '0', '1', 0, NULL, 0),
(1080, 108, 1, 'ProductVideo',    'Product video',  '0', '1', '0', 0, NULL, 0),
(1090, 109, 1, 'SignIn',          'Sign in',        '0', '0', '0', 0, NULL, 0),
(1100, 110, 1, 'Account',         'Account',        '0', '0', '0', 0, NULL, 0),
(1110, 111, 1, 'VisitList',       'Visits',         '0', '0', '0', 0,
	'SELECT VisitDate, Notes, VisitID FROM "Visit" ORDER BY VisitDate DESC', 0),
(1120, 112, 1, 'VisitForm',       'Visit',          '0', '0', '0', 1,
	'SELECT VisitID, CustomerID, VisitDate, Notes FROM "Visit" WHERE VisitID = #VisitID#', 0);

-- Controls. ControlName is the column of the entity's table (and of the server's reply) they show.
-- Type is an Enums.EControlType code: EDIT_FIELD 1, CHOICE_FIELD 3, IMAGE 15, VIDEO 17, ASSOCIATION 20;
-- Editable an EEditableType code: NULL editable, NONEDITABLE 1, REQUIRED 2; OnClickBehavior is an
-- EMenuCommand code: DIAL 29, SMS 30 (which offers Call too), EMAIL 32, BROWSE 33, OUT_OF_APP_BROWSE 34, MAP 35, INVOKE 37. A choice
-- field's InputMask is its ChoiceListID. A lookup is an edit field with a launch screen and view; an
-- association control names the list of the entities to pick; a SCREEN_CONTAINER (23) hosts the list
-- of its launch screen (the search results run their quick find on it).
INSERT INTO ControlConfig (ControlID, ViewID, ControlOrder, ControlName, Label, Type, Visible, Editable,
	FindField, LaunchScreenID, LaunchViewID, OnClickBehavior, InputMask) VALUES
(10001, 1000, 1, 'Name',        'Name',         1,  '1', NULL, '0', 0,   0,    0,  0),
(10002, 1000, 2, 'City',        'City',         1,  '1', NULL, '0', 0,   0,    0,  0),
(10003, 1000, 3, 'Phone',       'Phone',        1,  '1', NULL, '0', 0,   0,    30, 0),
(10004, 1000, 4, 'Email',       'Email',        1,  '1', NULL, '0', 0,   0,    32, 0),
(10005, 1000, 5, 'Website',     'Website',      1,  '0', NULL, '0', 0,   0,    33, 0),
(10006, 1000, 6, 'Address',     'Address',      1,  '0', NULL, '0', 0,   0,    35, 0),
(10007, 1000, 7, 'Photo',       'Photo',        15, '1', NULL, '0', 0,   0,    0,  0),
(10011, 1001, 1, 'Name',        'Name',         1,  '1', NULL, '0', 0,   0,    0,  0),
(10012, 1001, 2, 'City',        'City',         1,  '1', NULL, '0', 0,   0,    0,  0),
(10101, 1010, 1, 'Name',        'Name',         1,  '1', 2,    '0', 0,   0,    0,  0),
(10102, 1010, 2, 'City',        'City',         1,  '1', NULL, '0', 0,   0,    0,  0),
(10103, 1010, 3, 'Phone',       'Phone',        1,  '1', NULL, '0', 0,   0,    29, 0),
(10104, 1010, 4, 'Email',       'Email',        1,  '1', NULL, '0', 0,   0,    32, 0),
(10105, 1010, 5, 'Website',     'Website',      1,  '1', NULL, '0', 0,   0,    34, 0),
(10106, 1010, 6, 'Status',      'Status',       3,  '1', NULL, '0', 0,   0,    0,  10),
(10107, 1010, 7, 'RepID',       'Rep',          1,  '1', NULL, '0', 104, 1040, 0,  0),
(10108, 1010, 8, 'Tags',        'Tags',         20, '1', NULL, '0', 105, 1050, 0,  0),
(10109, 1010, 9, 'Photo',       'Photo',        15, '1', 1,    '0', 0,   0,    0,  0),
(10201, 1020, 1, 'Name',        'Name',         1,  '1', 2,    '0', 0,   0,    0,  0),
(10202, 1020, 2, 'City',        'City',         1,  '1', NULL, '0', 0,   0,    0,  0),
(10203, 1020, 3, 'Phone',       'Phone',        1,  '1', NULL, '0', 0,   0,    0,  0),
(10204, 1020, 4, 'Email',       'Email',        1,  '1', NULL, '0', 0,   0,    0,  0),
(10205, 1020, 5, 'Status',      'Status',       3,  '1', NULL, '0', 0,   0,    0,  10),
(10301, 1030, 1, 'Name',        'Name',         1,  '1', NULL, '1', 0,   0,    0,  0),
(10302, 1030, 2, 'City',        'City',         1,  '1', NULL, '0', 0,   0,    0,  0),
(10401, 1040, 1, 'RepName',     'Rep',          1,  '1', NULL, '0', 0,   0,    0,  0),
(10402, 1040, 2, 'Region',      'Region',       1,  '1', NULL, '0', 0,   0,    0,  0),
(10501, 1050, 1, 'TagName',     'Tag',          1,  '1', NULL, '0', 0,   0,    0,  0),
(10601, 1060, 1, 'Customers',   'Customers',    23, '1', NULL, '0', 100, 1001, 0,  0),
(10801, 1080, 1, 'Title',       'Title',        1,  '1', 1,    '0', 0,   0,    0,  0),
(10802, 1080, 2, 'VideoURL',    'Video',        17, '1', 1,    '0', 0,   0,    0,  0),
(10803, 1080, 3, 'PlayerApp',   'Player',       1,  '1', 1,    '0', 0,   0,    37, 0),
(10901, 1090, 1, 'AuthUser',    'User',         1,  '1', 2,    '0', 0,   0,    0,  0),
(10902, 1090, 2, 'AuthPIN',     'PIN',          1,  '1', 2,    '0', 0,   0,    0,  0),
(11001, 1100, 1, 'Balance',     'Balance',      1,  '1', 1,    '0', 0,   0,    0,  0),
(11002, 1100, 2, 'CreditLimit', 'Credit limit', 1,  '1', 1,    '0', 0,   0,    0,  0),
(11101, 1110, 1, 'VisitDate',   'Date',         1,  '1', NULL, '0', 0,   0,    0,  0),
(11102, 1110, 2, 'Notes',       'Notes',        1,  '1', NULL, '0', 0,   0,    0,  0),
(11201, 1120, 1, 'VisitDate',   'Date',         1,  '1', 2,    '0', 0,   0,    0,  0),
(11202, 1120, 2, 'Notes',       'Notes',        1,  '1', NULL, '0', 0,   0,    0,  0);
-- The customer's tags: at least one, at most three.
UPDATE ControlConfig SET MinOrdinality = 1, MaxOrdinality = 3 WHERE ControlID = 10108;
-- The video form's player: the app its Invoke item opens.
UPDATE ControlConfig SET UploadDefault = 'org.videolan.vlc' WHERE ControlID = 10803;
-- The upload status screen shows its three views as tabs (EViewSelectionMode.TABS).
UPDATE ScreenConfig SET ViewDropDownMode = 2 WHERE ScreenID = 107;
-- The reps' list shows quick find, so the Rep lookup opens it to pick from.
UPDATE ScreenConfig SET DisplayQuickFind = 1 WHERE ScreenID = 104;

-- The choices of the Status field.
INSERT INTO ChoiceListConfig (ChoiceListID, ChoiceValue, DisplayName, ChoiceOrder, ResourceID, ChildChoiceListID) VALUES
(10, 'Active', 'Active', 1, 0, 0),
(10, 'Prospect', 'Prospect', 2, 0, 0),
(10, 'Inactive', 'Inactive', 3, 0, 0);

-- Menus. ScreenID 0 holds the system items' titles and hot keys.
INSERT INTO MenuConfig (ScreenID, CommandID, MenuAlias, TargetScreenID, TargetViewID, HotKey, IsDefault, Gesture,
	MenuItemImageID, MenuItemOrder) VALUES
(0, 3,  'Next',                  0, 0, '',  '0', 0, 0, 1),
(0, 4,  'Previous',              0, 0, '',  '0', 0, 0, 2),
(0, 5,  'Save',                  0, 0, '',  '0', 0, 0, 3),
(0, 6,  'Save and dial',         0, 0, '',  '0', 0, 0, 4),
(0, 7,  'Cancel',                0, 0, '',  '0', 0, 0, 5),
(0, 8,  'Refresh',               0, 0, 's', '0', 0, 0, 6),
(0, 9,  'Find',                  0, 0, '',  '0', 0, 0, 7),
(0, 10, 'Clear all',             0, 0, '',  '0', 0, 0, 8),
(0, 11, 'Select all',            0, 0, '',  '0', 0, 0, 9),
(0, 12, 'More',                  0, 0, '',  '0', 0, 0, 10),
(0, 14, 'About',                 0, 0, '',  '0', 0, 0, 11),
(0, 15, 'Exit',                  0, 0, '',  '0', 0, 0, 12),
(0, 16, 'Refresh configuration', 0, 0, 'c', '0', 0, 0, 13),
(0, 22, 'Retry',                 0, 0, '',  '0', 0, 0, 14),
(0, 24, 'Edit',                  0, 0, '',  '0', 0, 0, 15),
(0, 25, 'Delete',                0, 0, '',  '0', 0, 0, 16),
(0, 27, 'Delete row',            0, 0, '',  '0', 0, 0, 17),
-- Customers: tap drills to the form; navigation, click-to and device items.
(100, 2,  'Open',            101, 1010, '\', '1', 1, 0, 1), -- NAVIGATION, TAP
(100, 2,  'New customer',    102, 1020, '',  '0', 2, 0, 2), -- NAVIGATION, SWIPE_LEFT_TO_RIGHT
(100, 2,  'Find',            103, 1030, '',  '0', 0, 0, 3), -- NAVIGATION to the find
(100, 29, 'Call',            0,   0,    '',  '0', 0, 0, 4), -- DIAL
(100, 30, 'Text',            0,   0,    '',  '0', 0, 0, 5), -- SMS
(100, 32, 'Email',           0,   0,    '',  '0', 0, 0, 6), -- EMAIL
(100, 35, 'Map',             0,   0,    '',  '0', 0, 0, 7), -- MAP
(100, 33, 'Website',         0,   0,    '',  '0', 0, 0, 8), -- BROWSE
(100, 36, 'My location',     0,   0,    '',  '0', 0, 0, 9), -- MY_LOCATION
(100, 39, 'Scan',            101, 1010, '',  '0', 0, 0, 10), -- QRCODE_SCAN
(100, 40, 'Sync visits',     111, 1110, '',  '0', 0, 0, 11), -- SNAPSHOT
(100, 41, 'Get alerts',      0,   0,    '',  '0', 0, 0, 12), -- PUSH_REGISTER
(100, 42, 'Stop alerts',     0,   0,    '',  '0', 0, 0, 13), -- PUSH_UNREGISTER
(100, 8,  'Refresh',         0,   0,    's', '0', 0, 0, 14), -- REFRESH_SCREEN, the system's hot key
-- Customer form: save, record paging (also by swipe), the protected account, click-tos.
(101, 5,  'Save',            0,   0,    '',  '0', 0, 0, 1), -- SAVE
(101, 6,  'Save and call',   0,   0,    '',  '0', 0, 0, 2), -- SAVE_AND_DIAL
(101, 3,  'Next',            0,   0,    '',  '0', 3, 0, 3), -- NEXT, SWIPE_RIGHT_TO_LEFT
(101, 4,  'Previous',        0,   0,    '',  '0', 2, 0, 4), -- PREVIOUS, SWIPE_LEFT_TO_RIGHT
(101, 2,  'Account',         110, 1100, '',  '0', 0, 0, 5), -- NAVIGATION (content-auth)
(101, 29, 'Call',            0,   0,    '',  '0', 0, 0, 6), -- DIAL
(101, 32, 'Email',           0,   0,    '',  '0', 0, 0, 7), -- EMAIL
(101, 34, 'Open website',    0,   0,    '',  '0', 0, 0, 8), -- OUT_OF_APP_BROWSE
(102, 5,  'Save',            100, 1000, '',  '0', 0, 0, 1), -- SAVE, then the list
(103, 9,  'Find',            100, 1001, '',  '1', 0, 0, 1), -- FIND into the results view
(103, 10, 'Clear all',       0,   0,    '',  '0', 0, 0, 2), -- CLEAR_ALL
(103, 7,  'Cancel',          0,   0,    '',  '0', 0, 0, 3), -- CANCEL
(107, 8,  'Refresh',         0,   0,    '',  '0', 0, 0, 1), -- REFRESH_SCREEN
(108, 37, 'Open player',     0,   0,    '',  '0', 0, 0, 1), -- INVOKE
(109, 5,  'Sign in',         0,   0,    '',  '0', 0, 0, 1), -- SAVE (sends the credentials)
(110, 43, 'Sign out',        100, 1000, '',  '0', 0, 0, 1), -- CONTENT_AUTH_LOGOUT
(111, 2,  'Open',            112, 1120, '\', '1', 1, 0, 1), -- NAVIGATION, TAP
(111, 40, 'Sync',            0,   0,    '',  '0', 0, 0, 2), -- SNAPSHOT
(112, 5,  'Save',            0,   0,    '',  '0', 0, 0, 1); -- SAVE (local, then uploaded)

-- Styles of the screens' title and status lines (colours are ARGB ints).
INSERT INTO StyleConfig (StyleID, StyleName, FontPoint, FontBold, FontItalic, FontUnderline, FontColor, FontFamily,
	BackgroundColor, BackgroundColor2, BorderStyle, BorderColor, Padding) VALUES
(10, 'Title', 18, 1, 0, 0, -1, 'sans-serif', -14606047, -13421773, 0, 0, '4,4,4,4'),
(11, 'Status', 12, 0, 1, 0, -16777216, 'sans-serif', -1118482, -1118482, 0, 0, '2,2,2,2');

-- The graphical navigation bar's tabs (0 icons: the app's default ones).
INSERT INTO GraphicalNavConfig (ScreenID, ViewID, DisplayName, SelectedIconID, UnselectedIconID) VALUES
(100, 1000, 'Customers', 0, 0),
(103, 1030, 'Find', 0, 0),
(111, 1110, 'Visits', 0, 0),
(107, 1070, 'Uploads', 0, 0),
(108, 1080, 'Video', 0, 0);

-- Scripts: the server compiles scripts/global-10.lua and scripts/event-20.lua into Bytecode.
INSERT INTO GlobalScriptConfig (GlobalScriptIntID, DisplayName, Bytecode) VALUES (10, 'CountStarts', NULL);
INSERT INTO EventScriptConfig (EventScriptIntID, Bytecode) VALUES (20, NULL);

-- What the app's code looks for in the configuration.
-- The system menu's titles of the click-to commands (the app builds click-to items with no title of
-- their own); About and More on the customer list.
INSERT INTO MenuConfig (ScreenID, CommandID, MenuAlias, TargetScreenID, TargetViewID, HotKey, IsDefault, Gesture,
	MenuItemImageID, MenuItemOrder) VALUES
(0, 29, 'Call',         0, 0, '', '0', 0, 0, 18),
(0, 30, 'Text',         0, 0, '', '0', 0, 0, 19),
(0, 32, 'Email',        0, 0, '', '0', 0, 0, 20),
(0, 33, 'Open website', 0, 0, '', '0', 0, 0, 21),
(0, 34, 'Open website', 0, 0, '', '0', 0, 0, 22),
(0, 35, 'Map',          0, 0, '', '0', 0, 0, 23),
(0, 37, 'Open player',  0, 0, '', '0', 0, 0, 24),
(100, 14, 'About',      0, 0, '', '0', 0, 0, 15), -- ABOUT
(100, 12, 'More',       0, 0, '', '0', 0, 0, 16); -- MORE: the next page (the server's NextID)
-- A list's quick find and the global search use the find screen of the list's first navigation item to
-- a FIND screen, and its first find field (Screen.locateFindView). The reps' list finds by name (113).
-- The global search suggests only when that field is a lookup (BaseView.requestAutoSuggest): the
-- customer list's first find (114) has a lookup of the customers' names, whose entity (18) is keyed by
-- the name, so a picked suggestion searches that name; the names' list (115) finds through 103.
INSERT INTO EntityConfig (EntityID, DisplayName, PluralEntityName, PrimaryColumn, NameColumn, IsCalendar,
	BatchDownload, TableName, ParentEntityID, ChildEntityID, ClientImageID) VALUES
(18, 'Customer name', 'Customer names', 'Name', 'Name', '0', '0', 'Customer', 0, 0, 0);
INSERT INTO ScreenConfig (ScreenID, ScreenName, MenuAlias, ScreenType, EntityID, ParentEntityID,
	AdditionalColumnID, DataBehavior, IsStartupScreen, AddToBackStack, AddToRecentStack, ShowRowCount,
	IsAuthenticationScreen, AuthenticationScreenID, AuthTimeout, TitleStyleID, StatusStyleID) VALUES
(113, 'FindReps',      'Find reps',      4, 14, 0, NULL, 0, '0', '1', '0', '0', '0', 0, 0, 10, 11),
(114, 'SearchCustomers', 'Search customers', 4, 10, 0, NULL, 0, '0', '1', '0', '0', '0', 0, 0, 10, 11),
(115, 'CustomerNames', 'Customer names', 1, 18, 0, NULL, 1, '0', '1', '0', '0', '0', 0, 0, 10, 11);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewOrder, ViewName, DisplayName, IsSearchResult, IsVideoView,
	IsFailedUploadView, UploadMode, ClientSideSQL, OnLoadScriptID) VALUES
(1130, 113, 1, 'RepFind',          'Find reps',        '0', '0', '0', 0, NULL, 0),
(1140, 114, 1, 'CustomerSearch',   'Search customers', '0', '0', '0', 0, NULL, 0),
(1150, 115, 1, 'CustomerNameList', 'Customer names',   '0', '0', '0', 0, NULL, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlOrder, ControlName, Label, Type, Visible, Editable,
	FindField, LaunchScreenID, LaunchViewID, OnClickBehavior, InputMask) VALUES
(11300, 1130, 1, 'RepName', 'Rep',  1, '1', NULL, '1', 0,   0,    0, 0),
(11400, 1140, 1, 'Name',    'Name', 1, '1', NULL, '1', 115, 1150, 0, 0),
(11500, 1150, 1, 'Name',    'Name', 1, '1', NULL, '0', 0,   0,    0, 0);
INSERT INTO MenuConfig (ScreenID, CommandID, MenuAlias, TargetScreenID, TargetViewID, HotKey, IsDefault, Gesture,
	MenuItemImageID, MenuItemOrder) VALUES
(104, 2, 'Find',   113, 1130, '', '0', 0, 0, 1), -- NAVIGATION to the reps' find
(113, 9, 'Find',   104, 1040, '', '1', 0, 0, 1), -- FIND into the reps' list
(100, 2, 'Search', 114, 1140, '', '0', 0, 0, 0), -- NAVIGATION to the search, the list's first find
(114, 9, 'Find',   100, 1001, '', '1', 0, 0, 1), -- FIND into the results view
(115, 2, 'Find',   103, 1030, '', '0', 0, 0, 1); -- NAVIGATION to the customers' find
-- The names' list shows quick find, so the Name lookup of the search opens it to pick from (not a spinner of one page).
UPDATE ScreenConfig SET DisplayQuickFind = 1 WHERE ScreenID = 115;
-- The reps' answers are kept for an hour (at most 5 of them), so cache maintenance clears older ones.
UPDATE ScreenConfig SET CacheAge = 1, CacheDepth = 5 WHERE ScreenID = 104;
-- The list variants of ListGridView: the Stores screen (120, from the Customers menu) shows the stores
-- (entity 20) in one tab per variant. ExtendedDataMode is an Enums.EExtendedDataMode code: LIST_GRID 0 (here with
-- its header row), EXPLODING_ROWS 1, HORIZONTAL 2, COVER_FLOW 3 (the carousel: the CarouselImage column's URLs),
-- STANDARD_MAP 4 (markers at the Latitude and Longitude columns), STACKED_CARDS_REFLECT_5 6 (the card sorter);
-- GraphType an Enums.EGraphType code (CHART 1: the server draws the picture). The map view is dynamic on its own
-- screen and a static picture in the screen host of a store's form (121, a tap on a store).
INSERT INTO EntityConfig (EntityID, DisplayName, PluralEntityName, PrimaryColumn, NameColumn, IsCalendar,
	BatchDownload, TableName, ParentEntityID, ChildEntityID, ClientImageID) VALUES
(20, 'Store', 'Stores', 'StoreID', 'StoreName', '0', '0', 'Store', 0, 0, 0);
INSERT INTO ScreenConfig (ScreenID, ScreenName, MenuAlias, ScreenType, EntityID, DataBehavior, AddToBackStack,
	ViewDropDownMode, TitleStyleID, StatusStyleID) VALUES
(120, 'Stores',   'Stores',    1, 20, 1, '1', 2, 10, 11),
(121, 'Store',    'Store',     2, 20, 1, '1', 0, 10, 11);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewOrder, ViewName, DisplayName, ShowHeaderRow, ExtendedDataMode,
	GraphType) VALUES
(1200, 120, 1, 'StoreGrid',     'Grid',     '1', 0, 0),
(1201, 120, 2, 'StoreRows',     'Rows',     '0', 1, 0),
(1202, 120, 3, 'StoreStrip',    'Strip',    '0', 2, 0),
(1203, 120, 4, 'StoreCarousel', 'Carousel', '0', 3, 0),
(1204, 120, 5, 'StoreCards',    'Cards',    '0', 6, 0),
(1205, 120, 6, 'StoreMap',      'Map',      '0', 4, 0),
(1206, 120, 7, 'StoreChart',    'Chart',    '0', 0, 1),
(1210, 121, 1, 'StoreForm',     'Store',    '0', 0, 0);
-- The views show their columns read-only (Editable 1, NONEDITABLE), so a tap on a store opens it.
INSERT INTO ControlConfig (ControlID, ViewID, ControlOrder, ControlName, Label, Type, Visible, Editable,
	LaunchScreenID, LaunchViewID) VALUES
(12001, 1200, 1, 'StoreName', 'Store', 1,  '1', 1,    0,   0),
(12002, 1200, 2, 'City',      'City',  1,  '1', 1,    0,   0),
(12011, 1201, 1, 'StoreName', 'Store', 1,  '1', 1,    0,   0),
(12021, 1202, 1, 'StoreName', 'Store', 1,  '1', 1,    0,   0),
(12031, 1203, 1, 'StoreName', 'Store', 1,  '1', 1,    0,   0),
(12041, 1204, 1, 'StoreName', 'Store', 1,  '1', 1,    0,   0),
(12051, 1205, 1, 'StoreName', 'Store', 1,  '1', 1,    0,   0),
(12061, 1206, 1, 'StoreName', 'Store', 1,  '1', 1,    0,   0),
(12101, 1210, 1, 'StoreName', 'Store', 1,  '1', 1,    0,   0),
(12102, 1210, 2, 'Map',       'Map',   23, '1', 1,    120, 1205);
INSERT INTO MenuConfig (ScreenID, CommandID, MenuAlias, TargetScreenID, TargetViewID, HotKey, IsDefault, Gesture,
	MenuItemImageID, MenuItemOrder) VALUES
(100, 2, 'Stores', 120, 1200, '',  '0', 0, 0, 20), -- NAVIGATION
(120, 2, 'Open',   121, 1210, '\', '1', 1, 0, 1);  -- NAVIGATION, TAP
-- Sign-in: guest access (the login screen's guest button; 224/225 keep their default texts) and local
-- sign-in answered from the cached login only while the device has no network (ELocalAuthMode.OFFLINE).
INSERT INTO AppPropertyConfig (PropertyID, PropertyValue) VALUES
(223, '1'),                    -- guest access on
(131, '2');                    -- local auth mode OFFLINE
-- Form extras, recent items and scripts.
-- Entity 25, Phone contact: what the phone-contact adder saves, in the fields ContactAccessor fills
-- (a contact's display_name, the number chosen).
INSERT INTO EntityConfig (EntityID, DisplayName, PluralEntityName, PrimaryColumn, NameColumn, IsCalendar,
	BatchDownload, TableName, ParentEntityID, ChildEntityID, ClientImageID) VALUES
(25, 'Phone contact', 'Phone contacts', 'ContactID', 'display_name', '0', '0', 'PhoneContact', 0, 0, 0);
-- 130 adds a phone contact (an ADD screen whose MenuAlias ends in _DeviceContactsADD: its Save, shown
-- from the start, opens the phone's contacts app and saves the contact added there); 131 marks a
-- customer active without showing a form (EditMode 1, ACTION_ONLY); 132 lists the recent items.
INSERT INTO ScreenConfig (ScreenID, ScreenName, MenuAlias, ScreenType, EntityID, DataBehavior, EditMode,
	EnableSaveUnconditionally, AddToBackStack, TitleStyleID, StatusStyleID) VALUES
(130, 'PhoneContact', 'Phone_DeviceContactsADD', 3, 25, 0, NULL, '1', '1', 10, 11),
(131, 'MarkActive',   'Mark active',             2, 10, 0, 1,    '0', '0', 10, 11),
(132, 'Recent',       'Recent items',            1, 0,  0, NULL, '0', '1', 10, 11);
-- The adder and the action-only form queue their saves (UploadMode 1, ASYNCHRONOUS), as the customer
-- form does.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewOrder, ViewName, DisplayName, UploadMode, IsRecentItemList) VALUES
(1300, 130, 1, 'PhoneContactAdd', 'New phone contact', 1, '0'),
(1310, 131, 1, 'MarkActive',      'Mark active',       1, '0'),
(1320, 132, 1, 'RecentItems',     'Recent items',      0, '1');
-- Queued saves: the customer and visit forms tell the user that a save made without a connection waits
-- in the upload queue (ViewConfig.QueueUploadText), and so does the action-only Mark active form.
UPDATE ViewConfig SET QueueUploadText = 'Saved. It is sent when the connection is back.' WHERE ViewID IN (1010, 1120, 1310);
-- The action-only form sends its hidden Status with its default, Active. The recent items show the
-- title RecentItemController fills. The customer form shows its website as a QR code (QR_FIELD 19) and
-- has a button (BUTTON 10) whose script fills the website from the email.
INSERT INTO ControlConfig (ControlID, ViewID, ControlOrder, ControlName, Label, Type, Visible, Editable,
	SendOnUpload, UploadDefault, OnChangeScriptID) VALUES
(13001, 1300, 1,  'display_name',                           'Name',               1,  '1', NULL, '0', NULL,     0),
(13002, 1300, 2,  'DEVICE_INTEGRATION_PHONE_NUMBER_COLUMN', 'Phone',              1,  '1', NULL, '0', NULL,     0),
(13101, 1310, 1,  'Status',                                 'Status',             1,  '0', NULL, '1', 'Active', 0),
(13201, 1320, 1,  'RVI_TITLE_TEXT',                         'Item',               1,  '1', 1,    '0', NULL,     0),
(13010, 1010, 10, 'Website',                                'Website code',       19, '1', 1,    '0', NULL,     0),
(13011, 1010, 11, 'WebsiteFromEmail',                       'Website from email', 10, '1', NULL, '0', NULL,     32);
-- Customers: add a phone contact, the recent items, mark the customer (of the row long-pressed) active.
INSERT INTO MenuConfig (ScreenID, CommandID, MenuAlias, TargetScreenID, TargetViewID, HotKey, IsDefault, Gesture,
	MenuItemImageID, MenuItemOrder) VALUES
(100, 2, 'Add phone contact', 130, 1300, '', '0', 0, 0, 30), -- NAVIGATION
(100, 2, 'Recent items',      132, 1320, '', '0', 0, 0, 31), -- NAVIGATION
(100, 2, 'Mark active',       131, 1310, '', '0', 0, 0, 32), -- NAVIGATION to the action-only form
(130, 5, 'Save',              100, 1000, '', '0', 0, 0, 1);  -- SAVE (after the contact is picked), then the list
-- Scripts 30-32 (scripts/event-30.lua ...): the customer form's Status OnChange, its OnSave and its button's.
UPDATE ControlConfig SET OnChangeScriptID = 30 WHERE ControlID = 10106;
UPDATE ViewConfig SET OnSaveScriptID = 31 WHERE ViewID = 1010;
INSERT INTO EventScriptConfig (EventScriptIntID, Bytecode) VALUES (30, NULL), (31, NULL), (32, NULL);
