-- Stand-in for the app's data server: the rows it keeps and serves, loaded into memory at start.
-- Each table is the TableName of an entity in config-data.sql; columns are named as the controls that
-- show them. Saves (mdmController.aspx op=I/U) change these rows while the server runs.

-- The users mp_login.aspx accepts (not an entity), and the texts of the gates their login reply carries.
CREATE TABLE ServerUser (UserID TEXT PRIMARY KEY, Password TEXT, FirstName TEXT, LastName TEXT,
	RedirectURL TEXT, EndUserLicenseAgreement TEXT, VersionDetectionDisplayText TEXT, UpgradeRequired TEXT,
	UpgradeURL TEXT, MessageOfTheDay TEXT);
INSERT INTO ServerUser (UserID, Password, FirstName, LastName) VALUES
('demo', 'demo123', 'Dana', 'Demo'),
('alex', 'field42', 'Alex', 'Field');
INSERT INTO ServerUser VALUES ('gina', 'gates7', 'Gina', 'Gates', NULL, 'Use this app for company business only.',
	'Version 2.0 is out.', '0', 'http://upgrade.example/app', 'Inventory counts are due Friday.');

-- Entity 10, Customer. {server} is replaced by the server's own address when served; an image control's
-- column (Photo) is sent as the picture that URL names, in base64 (EntityStore.picture).
CREATE TABLE Customer (CustomerID INTEGER PRIMARY KEY, Name TEXT, City TEXT, Phone TEXT, Email TEXT,
	Website TEXT, Address TEXT, Status TEXT, RepID TEXT, Photo TEXT);
INSERT INTO Customer (CustomerID, Name, City, Phone, Email, Website, Address, Status, RepID, Photo) VALUES
(1, 'Acme Tools', 'Springfield', '555-0101', 'info@acme.example', 'www.acme.example', '10 Main St|Springfield|IL|62701|USA|Acme Tools', 'Active', 'R1', '{server}images/customer-1.png?w=64&h=64'),
(2, 'Bluebird Bakery', 'Riverton', '555-0102', 'info@bluebird.example', 'www.bluebird.example', '20 Main St|Riverton|WY|82501|USA|Bluebird Bakery', 'Prospect', 'R2', '{server}images/customer-2.png?w=64&h=64'),
(3, 'Cedar Clinic', 'Lakeside', '555-0103', 'info@cedar.example', 'www.cedar.example', '30 Main St|Lakeside|CA|92040|USA|Cedar Clinic', 'Inactive', 'R3', '{server}images/customer-3.png?w=64&h=64'),
(4, 'Delta Dental', 'Fairview', '555-0104', 'info@delta.example', 'www.delta.example', '40 Main St|Fairview|TX|75069|USA|Delta Dental', 'Active', 'R1', '{server}images/customer-4.png?w=64&h=64'),
(5, 'Evergreen Farms', 'Georgetown', '555-0105', 'info@evergreen.example', 'www.evergreen.example', '50 Main St|Georgetown|KY|40324|USA|Evergreen Farms', 'Prospect', 'R2', '{server}images/customer-5.png?w=64&h=64'),
(6, 'Falcon Freight', 'Salem', '555-0106', 'info@falcon.example', 'www.falcon.example', '60 Main St|Salem|OR|97301|USA|Falcon Freight', 'Inactive', 'R3', '{server}images/customer-6.png?w=64&h=64'),
(7, 'Granite Garage', 'Springfield', '555-0107', 'info@granite.example', 'www.granite.example', '70 Main St|Springfield|IL|62701|USA|Granite Garage', 'Active', 'R1', '{server}images/customer-7.png?w=64&h=64'),
(8, 'Harbor Hotel', 'Riverton', '555-0108', 'info@harbor.example', 'www.harbor.example', '80 Main St|Riverton|WY|82501|USA|Harbor Hotel', 'Prospect', 'R2', '{server}images/customer-8.png?w=64&h=64'),
(9, 'Indigo Ink', 'Lakeside', '555-0109', 'info@indigo.example', 'www.indigo.example', '90 Main St|Lakeside|CA|92040|USA|Indigo Ink', 'Inactive', 'R3', '{server}images/customer-9.png?w=64&h=64'),
(10, 'Juniper Juice', 'Fairview', '555-0110', 'info@juniper.example', 'www.juniper.example', '100 Main St|Fairview|TX|75069|USA|Juniper Juice', 'Active', 'R1', '{server}images/customer-10.png?w=64&h=64'),
(11, 'Keystone Kitchens', 'Georgetown', '555-0111', 'info@keystone.example', 'www.keystone.example', '110 Main St|Georgetown|KY|40324|USA|Keystone Kitchens', 'Prospect', 'R2', '{server}images/customer-11.png?w=64&h=64'),
(12, 'Lumen Lighting', 'Salem', '555-0112', 'info@lumen.example', 'www.lumen.example', '120 Main St|Salem|OR|97301|USA|Lumen Lighting', 'Inactive', 'R3', '{server}images/customer-12.png?w=64&h=64'),
(13, 'Maple Market', 'Springfield', '555-0113', 'info@maple.example', 'www.maple.example', '130 Main St|Springfield|IL|62701|USA|Maple Market', 'Active', 'R1', '{server}images/customer-13.png?w=64&h=64'),
(14, 'Northwind Nursery', 'Riverton', '555-0114', 'info@northwind.example', 'www.northwind.example', '140 Main St|Riverton|WY|82501|USA|Northwind Nursery', 'Prospect', 'R2', '{server}images/customer-14.png?w=64&h=64'),
(15, 'Orchid Optics', 'Lakeside', '555-0115', 'info@orchid.example', 'www.orchid.example', '150 Main St|Lakeside|CA|92040|USA|Orchid Optics', 'Inactive', 'R3', '{server}images/customer-15.png?w=64&h=64'),
(16, 'Pioneer Pharmacy', 'Fairview', '555-0116', 'info@pioneer.example', 'www.pioneer.example', '160 Main St|Fairview|TX|75069|USA|Pioneer Pharmacy', 'Active', 'R1', '{server}images/customer-16.png?w=64&h=64'),
(17, 'Quarry Quilts', 'Georgetown', '555-0117', 'info@quarry.example', 'www.quarry.example', '170 Main St|Georgetown|KY|40324|USA|Quarry Quilts', 'Prospect', 'R2', '{server}images/customer-17.png?w=64&h=64'),
(18, 'Redwood Realty', 'Salem', '555-0118', 'info@redwood.example', 'www.redwood.example', '180 Main St|Salem|OR|97301|USA|Redwood Realty', 'Inactive', 'R3', '{server}images/customer-18.png?w=64&h=64'),
(19, 'Summit Sports', 'Springfield', '555-0119', 'info@summit.example', 'www.summit.example', '190 Main St|Springfield|IL|62701|USA|Summit Sports', 'Active', 'R1', '{server}images/customer-19.png?w=64&h=64'),
(20, 'Tidewater Tackle', 'Riverton', '555-0120', 'info@tidewater.example', 'www.tidewater.example', '200 Main St|Riverton|WY|82501|USA|Tidewater Tackle', 'Prospect', 'R2', '{server}images/customer-20.png?w=64&h=64'),
(21, 'Union Upholstery', 'Lakeside', '555-0121', 'info@union.example', 'www.union.example', '210 Main St|Lakeside|CA|92040|USA|Union Upholstery', 'Inactive', 'R3', '{server}images/customer-21.png?w=64&h=64'),
(22, 'Valley Vets', 'Fairview', '555-0122', 'info@valley.example', 'www.valley.example', '220 Main St|Fairview|TX|75069|USA|Valley Vets', 'Active', 'R1', '{server}images/customer-22.png?w=64&h=64'),
(23, 'Willow Wines', 'Georgetown', '555-0123', 'info@willow.example', 'www.willow.example', '230 Main St|Georgetown|KY|40324|USA|Willow Wines', 'Prospect', 'R2', '{server}images/customer-23.png?w=64&h=64'),
(24, 'Yellowstone Yarns', 'Salem', '555-0124', 'info@yellowstone.example', 'www.yellowstone.example', '240 Main St|Salem|OR|97301|USA|Yellowstone Yarns', 'Inactive', 'R3', '{server}images/customer-24.png?w=64&h=64');

-- Entity 11, Visit: local data (synced by mp_dataSync.aspx); keys are made by the device.
CREATE TABLE Visit (VisitID TEXT PRIMARY KEY, CustomerID INTEGER, VisitDate TEXT, Notes TEXT);
INSERT INTO Visit (VisitID, CustomerID, VisitDate, Notes) VALUES
('V-0001', 1, '2024-03-04', 'Quarterly review'),
('V-0002', 2, '2024-03-05', 'Delivered samples'),
('V-0003', 1, '2024-03-11', 'Follow-up on order');

-- Entity 12, Tag, and entity 13, CustomerTag (the cross entity of Customer and Tag).
CREATE TABLE Tag (TagID TEXT PRIMARY KEY, TagName TEXT);
INSERT INTO Tag (TagID, TagName) VALUES ('T1', 'Key account'), ('T2', 'Wholesale'), ('T3', 'Newsletter');
CREATE TABLE CustomerTag (CustomerID INTEGER, TagID TEXT);
INSERT INTO CustomerTag (CustomerID, TagID) VALUES (1, 'T1'), (1, 'T3'), (2, 'T2');

-- Entity 14, Rep: the lookup's list.
CREATE TABLE Rep (RepID TEXT PRIMARY KEY, RepName TEXT, Region TEXT);
INSERT INTO Rep (RepID, RepName, Region) VALUES ('R1', 'Robin North', 'North'), ('R2', 'Sam South', 'South'),
('R3', 'Wes West', 'West');

-- Entity 15, Video.
CREATE TABLE Video (VideoID INTEGER PRIMARY KEY, Title TEXT, VideoURL TEXT, PlayerApp TEXT);
INSERT INTO Video (VideoID, Title, VideoURL, PlayerApp) VALUES (1, 'Product tour', '{server}videos/tour.mp4',
'org.videolan.vlc');

-- Entity 16, Credential: the content-auth screen's accepted credentials.
CREATE TABLE Credential (CredentialID INTEGER PRIMARY KEY, AuthUser TEXT, AuthPIN TEXT);
INSERT INTO Credential (CredentialID, AuthUser, AuthPIN) VALUES (1, 'demo', '2468');

-- Entity 17, Account: the screen the content-auth screen protects.
CREATE TABLE Account (AccountID INTEGER PRIMARY KEY, CustomerID INTEGER, Balance TEXT, CreditLimit TEXT);
INSERT INTO Account (AccountID, CustomerID, Balance, CreditLimit) VALUES (1, 1, '1250.00', '5000.00'),
(2, 2, '310.50', '2000.00');

-- A user whose login reply redirects to the web (LoginActivity's redirect gate).
INSERT INTO ServerUser (UserID, Password, FirstName, LastName, RedirectURL) VALUES
('rita', 'moved9', 'Rita', 'Redirect', 'http://portal.example/field');
-- Entity 20, Store: the list variants' rows, with a position for the maps and a picture and its caption for the
-- carousel; enough of them to fill each of the card sorter's places with a card of its own.
CREATE TABLE Store (StoreID INTEGER PRIMARY KEY, StoreName TEXT, City TEXT, Latitude TEXT, Longitude TEXT,
	CarouselImage TEXT, CarouselName TEXT);
INSERT INTO Store (StoreID, StoreName, City, Latitude, Longitude, CarouselImage, CarouselName) VALUES
(1, 'Harbor Store', 'Seattle', '47.6062', '-122.3321', '{server}images/store-1.png?w=96&h=96', 'Harbor Store'),
(2, 'Lakeside Store', 'Chicago', '41.8781', '-87.6298', '{server}images/store-2.png?w=96&h=96', 'Lakeside Store'),
(3, 'Plaza Store', 'Dallas', '32.7767', '-96.7970', '{server}images/store-3.png?w=96&h=96', 'Plaza Store'),
(4, 'Quarry Store', 'Denver', '39.7392', '-104.9903', '{server}images/store-4.png?w=96&h=96', 'Quarry Store'),
(5, 'Quay Store', 'Boston', '42.3601', '-71.0589', '{server}images/store-5.png?w=96&h=96', 'Quay Store'),
(6, 'Ridge Store', 'Atlanta', '33.7490', '-84.3880', '{server}images/store-6.png?w=96&h=96', 'Ridge Store'),
(7, 'River Store', 'Memphis', '35.1495', '-90.0490', '{server}images/store-7.png?w=96&h=96', 'River Store'),
(8, 'Summit Store', 'Phoenix', '33.4484', '-112.0740', '{server}images/store-8.png?w=96&h=96', 'Summit Store'),
(9, 'Sunset Store', 'San Diego', '32.7157', '-117.1611', '{server}images/store-9.png?w=96&h=96', 'Sunset Store'),
(10, 'Tower Store', 'Houston', '29.7604', '-95.3698', '{server}images/store-10.png?w=96&h=96', 'Tower Store'),
(11, 'Union Store', 'Detroit', '42.3314', '-83.0458', '{server}images/store-11.png?w=96&h=96', 'Union Store'),
(12, 'Valley Store', 'Fresno', '36.7378', '-119.7871', '{server}images/store-12.png?w=96&h=96', 'Valley Store'),
(13, 'Willow Store', 'Portland', '45.5152', '-122.6784', '{server}images/store-13.png?w=96&h=96', 'Willow Store'),
(14, 'Woodland Store', 'Austin', '30.2672', '-97.7431', '{server}images/store-14.png?w=96&h=96', 'Woodland Store'),
(15, 'York Store', 'Baltimore', '39.2904', '-76.6122', '{server}images/store-15.png?w=96&h=96', 'York Store'),
(16, 'Zenith Store', 'Miami', '25.7617', '-80.1918', '{server}images/store-16.png?w=96&h=96', 'Zenith Store');
-- The guest: the user without a password, signed in by a login with GuestAccess=1 (and by no other).
INSERT INTO ServerUser (UserID, Password, FirstName, LastName) VALUES ('guest', NULL, 'Guest', 'Visitor');
-- Entity 25, PhoneContact: the phone contacts saved by the contact adder (screen 130).
CREATE TABLE PhoneContact (ContactID INTEGER PRIMARY KEY, display_name TEXT, DEVICE_INTEGRATION_PHONE_NUMBER_COLUMN TEXT);
