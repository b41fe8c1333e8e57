-- Demo show "ORDEMO" for the stand-in server: builds the show's SQLite database (the file the app
-- downloads as <abbr>_db.sqlite3 and opens with DBLoader). Every table and column that the app's
-- queries on FMDatabase read is here.
-- Dates are epoch seconds (UTC instants); the show runs 2027-01-12 .. 2027-01-14 in America/Chicago.
-- schedules.duration is in minutes. places/booths coordinates are map pixels.
-- encryptedAsJson/decryptKey: decryptKey = Base64 of a 16-byte AES key, encryptedAsJson = Base64 of
-- (16-byte IV || AES/CBC/PKCS5Padding ciphertext of the UTF-8 JSON), as SecurityUtils reads it.
-- booths has no "name" column: EventDetailFragment joins booths with places and selects an
-- unqualified "name", which would be ambiguous if both tables had one.

CREATE TABLE shows (serverId TEXT, name TEXT, abbreviation TEXT, startDate INTEGER, endDate INTEGER, localTimezone TEXT, lastUpdated INTEGER);
INSERT INTO shows VALUES ('show-1', 'Talnora Demo Expo 2027', 'ORDEMO', 1799762400, 1799971200, 'America/Chicago', 1799000000);

CREATE TABLE screens (name TEXT, title TEXT, json TEXT);
INSERT INTO screens VALUES ('dashboard', 'Home', '{"name":"dashboard","title":"Home","content":[{"type":"buttonGrid","content":[{"title":"Schedule","target":"events","icon":"schedule"},{"title":"What''s On Now","target":"whatsNow","icon":"clock"},{"title":"Exhibitors","target":"exhibitors","icon":"exhibitors"},{"title":"Products","target":"products","icon":"products"},{"title":"People","target":"people","icon":"people"},{"title":"Speakers","target":"speakers","icon":"speakers"},{"title":"Exhibitor Categories","target":"screen?name=exhibitorCategories","icon":"exhibitors"},{"title":"Add Friend","target":"friendCode","icon":"people"},{"title":"My Profile","target":"myProfile","icon":"profile"},{"title":"Online Profile","target":"onlineProfileLogin","icon":"profile"},{"title":"Maps","target":"places","icon":"map"},{"title":"Local Places","target":"localPlaces","icon":"map"},{"title":"Guided Tour","target":"tour?tour=tour-1","icon":"map"},{"title":"Abstracts","target":"abstracts","icon":"abstracts"},{"title":"Documents","target":"documents","icon":"documents"},{"title":"Alerts","target":"screen?name=alerts","icon":"alerts"},{"title":"Notes","target":"notes","icon":"notes"},{"title":"Audience Response","target":"ars","icon":"ars"},{"title":"Settings","target":"settings","icon":"settings"},{"title":"Downloads","target":"downloads","icon":"downloads"},{"title":"Activity Feed","target":"globalActivity","icon":"feed"},{"title":"Search","target":"search","icon":"search"},{"title":"Robotics Handbook","target":"book?id=1","icon":"book"},{"title":"Venue","target":"demo://web?url=$SERVER/pages/venue.html&title=Venue","icon":"web"}]},{"type":"alerts","title":"New Alerts"}]}');
-- a section of type "alerts" lists the unread alerts (conference alerts due, triggered beacon and geofence alerts)
INSERT INTO screens VALUES ('alerts', 'Alerts', '{"name":"alerts","title":"Alerts","content":[{"type":"alerts"}]}');
INSERT INTO screens VALUES ('exhibitorCategories', 'Exhibitor Categories', '{"name":"exhibitorCategories","title":"Exhibitor Categories","content":[{"type":"buttonGrid","content":[{"title":"Robotics","target":"exhibitors?category=1"},{"title":"Software","target":"exhibitors?category=2"}]}]}');
INSERT INTO screens VALUES ('opl', 'My Registration', '{"name":"opl","title":"My Registration","content":[]}');
INSERT INTO screens VALUES ('onlineProfileLoginHelp', 'Help', '{"name":"onlineProfileLoginHelp","title":"Help","content":[{"type":"buttonGrid","content":[{"title":"Signing In","target":"demo://web?url=$SERVER/pages/loginhelp.html&title=Help","icon":"web"}]}]}');

CREATE TABLE shellScreens (name TEXT, title TEXT, content TEXT);
INSERT INTO shellScreens VALUES ('about', 'About', '<h1>Talnora Demo Expo 2027</h1><p>Three days of sessions, exhibits and networking in Chicago.</p>');
INSERT INTO shellScreens VALUES ('help', 'Help', '<p>Need help? Visit the registration desk on level 1.</p>');
CREATE TABLE shellScreenResources (screenId INTEGER, name TEXT, type TEXT, value TEXT);
INSERT INTO shellScreenResources VALUES (1, 'logo', 'image', 'logo.png');
INSERT INTO shellScreenResources VALUES (2, 'phone', 'text', '+1 312 555 0100');

-- Places (maps) and their booths
CREATE TABLE places (serverId TEXT, name TEXT, type TEXT, contentType TEXT, sortText TEXT, backgroundImage TEXT, backgroundImageScale REAL, offsetX REAL, offsetY REAL, width REAL, height REAL, equatorialCorrection REAL, scale REAL, locationTechnology TEXT, minZoomLevel REAL, maxZoomLevel REAL);
INSERT INTO places VALUES ('place-1', 'Exhibit Hall A', 'dynamic', 'exhibits', 'a', '$SERVER/resources/demo/hall_a.png', 1.0, 0, 0, 2000, 1200, 1.0, 1.0, NULL, 0.25, 4.0);
INSERT INTO places VALUES ('place-2', 'Conference Level 2', 'dynamic', 'sessions', 'b', '$SERVER/resources/demo/level_2.png', 1.0, 0, 0, 1600, 1000, 1.0, 1.0, NULL, 0.25, 4.0);
CREATE TABLE booths (serverId TEXT, placeId INTEGER, number TEXT, backgroundColor TEXT, x REAL, y REAL, width REAL, height REAL);
INSERT INTO booths VALUES ('booth-101', 1, '101', '#3366CC', 200, 300, 120, 80);
INSERT INTO booths VALUES ('booth-102', 1, '102', '#CC6633', 400, 300, 120, 80);
INSERT INTO booths VALUES ('booth-201', 2, 'Room 201', '#999999', 100, 100, 300, 200);
INSERT INTO booths VALUES ('booth-202', 2, 'Room 202', '#999999', 500, 100, 300, 200);
-- Sponsor watermarks on the places (placeId = place rowid; x, y = top-left corner; opacity 0 to 1)
-- and their sponsors (watermarkId = placeWatermarks rowid)
CREATE TABLE placeWatermarks (placeId INTEGER, x REAL, y REAL, width REAL, height REAL, opacity REAL);
INSERT INTO placeWatermarks VALUES (1, 1200, 850, 300, 200, 0.5);
INSERT INTO placeWatermarks VALUES (2, 1100, 650, 300, 200, 0.5);
CREATE TABLE placeSponsors (placeId INTEGER, watermarkId INTEGER, name TEXT, imageURL TEXT, exhibitorId TEXT, actionURL TEXT);
INSERT INTO placeSponsors VALUES (1, 1, 'Acme Robotics', '$SERVER/resources/demo/acme.png', 'exh-1', NULL);
INSERT INTO placeSponsors VALUES (2, 2, 'Globex Analytics', '$SERVER/resources/demo/globex.png', 'exh-2', 'http://example.invalid/globex');
-- Route points on the maps (placeId = place serverId) and the walkable connections between them
CREATE TABLE routePoints (serverId TEXT, placeId TEXT, name TEXT, x REAL, y REAL);
INSERT INTO routePoints VALUES ('rp-1', 'place-1', 'Hall A Entrance', 100, 1100);
INSERT INTO routePoints VALUES ('rp-2', 'place-1', 'Aisle 100', 260, 420);
INSERT INTO routePoints VALUES ('rp-3', 'place-1', 'Stairs to Level 2', 1900, 600);
INSERT INTO routePoints VALUES ('rp-4', 'place-2', 'Stairs from Hall A', 50, 900);
INSERT INTO routePoints VALUES ('rp-5', 'place-2', 'Corridor 200', 300, 350);
CREATE TABLE routeConnections (startPointId TEXT, endPointId TEXT, startPlaceId TEXT, endPlaceId TEXT, distance REAL);
INSERT INTO routeConnections VALUES ('rp-1', 'rp-2', 'place-1', 'place-1', 700);
INSERT INTO routeConnections VALUES ('rp-2', 'rp-3', 'place-1', 'place-1', 1660);
INSERT INTO routeConnections VALUES ('rp-3', 'rp-4', 'place-1', 'place-2', 50);
INSERT INTO routeConnections VALUES ('rp-4', 'rp-5', 'place-2', 'place-2', 610);

CREATE TABLE localPlaces (serverId TEXT, name TEXT, description TEXT, type TEXT, subtype TEXT, address TEXT, phone TEXT, url TEXT, latitude REAL, longitude REAL, sortText TEXT);
INSERT INTO localPlaces VALUES ('lp-1', 'Lakeside Grill', 'American grill with lake views.', 'Restaurants', 'American', '200 E Lake Shore Dr, Chicago', '+1 312 555 0111', 'http://example.invalid/grill', 41.8690, -87.6150, 'lakeside grill');
INSERT INTO localPlaces VALUES ('lp-2', 'Trattoria Nove', 'Handmade pasta, two blocks north.', 'Restaurants', 'Italian', '9 S Michigan Ave, Chicago', '+1 312 555 0122', NULL, 41.8810, -87.6240, 'trattoria nove');
INSERT INTO localPlaces VALUES ('lp-3', 'Lakeside Hotel', 'Official show hotel with shuttle.', 'Hotels', 'Show Hotel', '301 E Cermak Rd, Chicago', '+1 312 555 0133', NULL, 41.8676, -87.6140, 'lakeside hotel');
INSERT INTO localPlaces VALUES ('lp-4', 'Museum Campus', 'Aquarium, planetarium and natural history museum.', 'Attractions', 'Museums', '1400 S Lake Shore Dr, Chicago', NULL, NULL, 41.8663, -87.6170, 'museum campus');

-- Sessions, schedules (two days, two tracks), speakers
CREATE TABLE sessions (serverId TEXT, title TEXT, description TEXT, locationDescription TEXT, type TEXT, typeId INTEGER DEFAULT 0, sortText TEXT, exhibitorId TEXT, sponsorImageUrl TEXT, sponsorLinkURL TEXT, checkinEnabled INTEGER DEFAULT 0);
INSERT INTO sessions VALUES ('sess-1', 'Opening Keynote: Machines That Listen', 'The year ahead in applied robotics and sensing.', 'Grand Ballroom', 'session', 0, 'a', NULL, NULL, NULL, 1);
INSERT INTO sessions VALUES ('sess-2', 'Sensor Fusion in Practice', 'Field lessons from combining lidar, radar and vision.', 'Room 201', 'session', 0, 'b', NULL, NULL, NULL, 1);
INSERT INTO sessions VALUES ('sess-3', 'Data Pipelines for the Factory Floor', 'Moving from batch to streaming in manufacturing analytics.', 'Room 202', 'session', 0, 'c', 'exh-2', 'sponsors/globex.png', 'http://example.invalid/globex', 0);
INSERT INTO sessions VALUES ('sess-4', 'Hands-on: Calibrating Robot Arms', 'Workshop; bring a laptop.', 'Room 201', 'session', 0, 'd', 'exh-1', NULL, NULL, 0);
INSERT INTO sessions VALUES ('sess-5', 'Panel: Safety Standards Update', 'Regulators and vendors on the 2027 standards.', 'Room 202', 'session', 0, 'e', NULL, NULL, NULL, 0);
INSERT INTO sessions VALUES ('sess-6', 'Poster Session', 'Meet the authors of this year''s posters.', 'Exhibit Hall A', 'session', 0, 'f', NULL, NULL, NULL, 0);
INSERT INTO sessions VALUES ('sess-7', 'Poster Talk: Embargoed Results', 'A short talk inside the poster session.', 'Exhibit Hall A', 'session', 0, 'g', NULL, NULL, NULL, 0);
-- schedules.rowColor is a decimal RGB int (3368601 = #336699; -1: none, the row stays white), as EventsListFragment reads it.
CREATE TABLE schedules (serverId TEXT, sessionId INTEGER, parentServerId TEXT, date INTEGER, duration INTEGER, locationDescription TEXT, locationBoothId TEXT, unlisted INTEGER DEFAULT 0, rowColor TEXT, exhibitorServerId TEXT, sponsorImageUrl TEXT, sponsorLinkURL TEXT, allowAddToSchedule INTEGER DEFAULT 1, prepopulate INTEGER DEFAULT 0, audienceResponseEnabled INTEGER DEFAULT 0, questionsEnabled INTEGER DEFAULT 0);
INSERT INTO schedules VALUES ('sch-1', 1, NULL, 1799766000, 60, 'Grand Ballroom', NULL, 0, 3368601, NULL, NULL, NULL, 1, 1, 1, 1);
INSERT INTO schedules VALUES ('sch-2', 2, NULL, 1799771400, 90, NULL, 'booth-201', 0, -1, NULL, NULL, NULL, 1, 0, 0, 1);
INSERT INTO schedules VALUES ('sch-3', 3, NULL, 1799780400, 60, NULL, 'booth-202', 0, -1, 'exh-2', NULL, NULL, 1, 0, 0, 0);
INSERT INTO schedules VALUES ('sch-4', 4, NULL, 1799852400, 120, NULL, 'booth-201', 0, -1, 'exh-1', NULL, NULL, 0, 0, 0, 0);
INSERT INTO schedules VALUES ('sch-5', 5, NULL, 1799859600, 60, 'Room 202', 'booth-202', 0, -1, NULL, NULL, NULL, 1, 0, 1, 1);
INSERT INTO schedules VALUES ('sch-6', 6, NULL, 1799870400, 120, 'Exhibit Hall A', NULL, 0, -1, NULL, NULL, NULL, 1, 0, 0, 0);
INSERT INTO schedules VALUES ('sch-7', 7, 'sch-6', 1799870400, 15, 'Exhibit Hall A', NULL, 0, -1, NULL, NULL, NULL, 1, 0, 0, 0);
CREATE TABLE tracks (serverId TEXT, title TEXT, trackType TEXT, parentServerId TEXT, sortText TEXT);
INSERT INTO tracks VALUES ('trk-1', 'Robotics', NULL, NULL, 'a');
INSERT INTO tracks VALUES ('trk-2', 'Data & Analytics', NULL, NULL, 'b');
INSERT INTO tracks VALUES ('trk-3', 'Workshop', 'Format', NULL, 'c');
INSERT INTO tracks VALUES ('trk-4', 'Panel', 'Format', NULL, 'd');
CREATE TABLE trackSessions (trackId INTEGER, sessionId INTEGER);
INSERT INTO trackSessions VALUES (1, 1), (1, 2), (1, 4), (1, 6), (1, 7), (2, 3), (2, 5), (2, 6);
INSERT INTO trackSessions VALUES (3, 4), (4, 5); -- the Format tracks hold sessions of the second day only
CREATE TABLE boothSchedules (boothId INTEGER, scheduleId INTEGER);
INSERT INTO boothSchedules VALUES (3, 2), (4, 3), (3, 4), (4, 5);
CREATE TABLE scheduleAttributes (scheduleId INTEGER, name TEXT, value TEXT, visible INTEGER DEFAULT 1);
INSERT INTO scheduleAttributes VALUES (1, 'ratable', 'true', 1);
INSERT INTO scheduleAttributes VALUES (2, 'CE Credits', '1.5', 1);
INSERT INTO scheduleAttributes VALUES (2, 'survey_id', 'srv-2', 0);
CREATE TABLE sessionAttributes (sessionId INTEGER, name TEXT, value TEXT, visible INTEGER DEFAULT 1);
INSERT INTO sessionAttributes VALUES (1, 'Level', 'Introductory', 1);
INSERT INTO sessionAttributes VALUES (3, 'survey_id', 'srv-3', 0);
CREATE TABLE sessionHandouts (serverId TEXT, sessionId INTEGER, name TEXT, permalink TEXT, type TEXT, sortText TEXT, holdUntil INTEGER, removeAfter INTEGER);
INSERT INTO sessionHandouts VALUES ('sh-1', 1, 'Keynote Slides', '$SERVER/handouts/keynote.pdf', 'pdf', 'a', NULL, NULL);
INSERT INTO sessionHandouts VALUES ('sh-2', 2, 'Sensor Fusion Workbook', '$SERVER/handouts/fusion.pdf', 'pdf', 'a', NULL, NULL);
CREATE TABLE speakers (serverId TEXT, name TEXT, company TEXT, bio TEXT, picture TEXT, sort_text TEXT);
INSERT INTO speakers VALUES ('spk-1', 'Dr. Ada Moreno', 'Acme Robotics', 'Leads perception research at Acme.', 'speakers/moreno.jpg', 'moreno');
INSERT INTO speakers VALUES ('spk-2', 'Ben Okafor', 'Globex Analytics', 'Builds streaming data platforms.', 'speakers/okafor.jpg', 'okafor');
INSERT INTO speakers VALUES ('spk-3', 'Chen Li', 'University of Illinois', 'Professor of mechanical engineering.', NULL, 'li');
CREATE TABLE speakerTypes (speakerId INTEGER, type TEXT);
INSERT INTO speakerTypes VALUES (1, 'Keynote'), (2, 'Presenter'), (3, 'Presenter');
CREATE TABLE scheduleSpeakers (scheduleId INTEGER, speakerId INTEGER, role TEXT);
INSERT INTO scheduleSpeakers VALUES (1, 1, 'Keynote'), (2, 1, ''), (2, 3, ''), (3, 2, 'Presenter'), (5, 2, 'Moderator'), (5, 3, 'Panelist');

-- Exhibitors with booths and categories; products
-- exhibitors.rowColor is a decimal RGB int (16774092 = #FFF3CC), as ExhibitorsListFragment reads it.
CREATE TABLE exhibitors (serverId TEXT, name TEXT, description TEXT, alpha TEXT, sort_text TEXT, rowColor TEXT, boothNumbers TEXT);
INSERT INTO exhibitors VALUES ('exh-1', 'Acme Robotics', 'Industrial robot arms and grippers.', 'A', 'acme robotics', NULL, '101');
INSERT INTO exhibitors VALUES ('exh-2', 'Globex Analytics', 'Streaming analytics for manufacturing.', 'G', 'globex analytics', '16774092', '102');
INSERT INTO exhibitors VALUES ('exh-3', 'Initech Sensors', 'Lidar and radar modules.', 'I', 'initech sensors', NULL, '101, 102');
CREATE TABLE boothExhibitors (boothId INTEGER, exhibitorId INTEGER);
INSERT INTO boothExhibitors VALUES (1, 1), (2, 2), (1, 3), (2, 3);
CREATE TABLE categories (serverId TEXT, name TEXT, parentId INTEGER DEFAULT 0, exhibitorCount INTEGER, hide INTEGER DEFAULT 0, sortText TEXT, lowerHierarchyTest INTEGER, upperHierarchyTest INTEGER);
INSERT INTO categories VALUES ('cat-1', 'Robotics', 0, 2, 0, 'a', 1, 10);
INSERT INTO categories VALUES ('cat-2', 'Software', 0, 1, 0, 'b', 11, 20);
INSERT INTO categories VALUES ('cat-3', 'Robot Arms', 1, 1, 0, 'a', 2, 3);
CREATE TABLE exhibitorCategories (exhibitorId INTEGER, categoryId INTEGER);
INSERT INTO exhibitorCategories VALUES (1, 1), (1, 3), (3, 1), (2, 2);
CREATE TABLE categoryFeaturedExhibitors (categoryId INTEGER, exhibitorServerId TEXT);
INSERT INTO categoryFeaturedExhibitors VALUES (1, 'exh-1');
CREATE TABLE exhibitorAttributes (exhibitorId INTEGER, name TEXT, value TEXT);
-- A "Booth" attribute is a booth beyond the exhibitor's boothNumbers (the list shows both).
INSERT INTO exhibitorAttributes VALUES (1, 'Booth', 'Outdoor A'), (1, 'Website', 'http://example.invalid/acme');
CREATE TABLE exhibitorHandouts (serverId TEXT, exhibitorId INTEGER, name TEXT, permalink TEXT, holdUntil INTEGER, removeAfter INTEGER);
INSERT INTO exhibitorHandouts VALUES ('eh-1', 1, 'Acme Product Catalog', '$SERVER/handouts/acme.pdf', NULL, NULL);
INSERT INTO exhibitorHandouts VALUES ('eh-2', 2, 'Globex Case Study', '$SERVER/handouts/globex.pdf', NULL, NULL);
CREATE TABLE exhibitorVideos (serverId TEXT, exhibitorId INTEGER, name TEXT, permalink TEXT, format TEXT);
INSERT INTO exhibitorVideos VALUES ('ev-1', 1, 'Arm Demo', '$SERVER/resources/demo/arm.mp4', 'mp4');
INSERT INTO exhibitorVideos VALUES ('ev-2', 2, 'Dashboard Tour', 'http://example.invalid/videos/globex.mp4', 'mp4');
CREATE TABLE products (serverId TEXT, name TEXT, description TEXT, image_url TEXT, exhibitorId TEXT, sortText TEXT);
INSERT INTO products VALUES ('prd-1', 'Acme Arm X7', 'Seven-axis collaborative arm, 7 kg payload.', '$SERVER/resources/demo/logo.png', 'exh-1', 'a');
INSERT INTO products VALUES ('prd-2', 'Globex Stream', 'Real-time analytics for line data.', '$SERVER/resources/demo/logo.png', 'exh-2', 'b');
INSERT INTO products VALUES ('prd-3', 'Initech L2 Lidar', 'Solid-state lidar, 200 m range.', NULL, 'exh-3', 'c');
CREATE TABLE productCategories (productId INTEGER, level1 TEXT, level2 TEXT, level3 TEXT);
INSERT INTO productCategories VALUES (1, 'Hardware', 'Robots', 'Arms'), (3, 'Hardware', 'Sensors', NULL), (2, 'Software', 'Analytics', NULL);
CREATE TABLE productHandouts (productId INTEGER, title TEXT, url TEXT);
INSERT INTO productHandouts VALUES (1, 'X7 Datasheet', '$SERVER/handouts/x7.pdf'), (2, 'Stream Overview', '$SERVER/handouts/stream.pdf');
CREATE TABLE productVideos (productId INTEGER, title TEXT, url TEXT);
INSERT INTO productVideos VALUES (1, 'X7 in Action', 'http://example.invalid/videos/x7.mp4'), (3, 'L2 Range Test', 'http://example.invalid/videos/l2.mp4');

-- People and groups
-- friendCode: the code a person gives to be added as a friend (the app sends it without dashes: DANA-2027 as DANA2027)
CREATE TABLE people (serverId TEXT, name TEXT, company TEXT, bio TEXT, photoUrl TEXT, attendee_id TEXT, sortText TEXT, hide INTEGER DEFAULT 0, title TEXT, friendCode TEXT);
INSERT INTO people VALUES ('per-1', 'Dana Whitfield', 'Acme Robotics', 'Sales engineer.', NULL, 'att-1', 'whitfield', 0, 'Sales Engineer', 'DANA2027');
INSERT INTO people VALUES ('per-2', 'Elif Kaya', 'Globex Analytics', 'Product manager.', NULL, 'att-2', 'kaya', 0, 'Product Manager', 'ELIF2027');
INSERT INTO people VALUES ('per-3', 'Frank Osei', 'Show Staff', 'Registration desk.', NULL, 'att-3', 'osei', 0, 'Registration Lead', 'FRANK2027');
CREATE TABLE peopleGroups (personId INTEGER, groupName TEXT);
INSERT INTO peopleGroups VALUES (1, 'Exhibitors'), (2, 'Exhibitors'), (3, 'Staff');

-- Papers (abstracts): one open, one embargoed until 2100-01-01 (so it stays embargoed whatever the day), encrypted
CREATE TABLE papers (serverId TEXT, name TEXT, body TEXT, authors TEXT, keywords TEXT, category TEXT, subcategory TEXT, paperType TEXT, number TEXT, truncated TEXT, fullPaper TEXT, fullPaperIsDownload INTEGER DEFAULT 0, bodyCRC32 TEXT, sortText TEXT, embargoDate INTEGER, embargoType TEXT, encryptedAsJson TEXT, decryptKey TEXT);
INSERT INTO papers VALUES ('paper-101', 'Grasp Planning with Tactile Feedback', '<p>A tactile-driven grasp planner reduces drops by 38% on mixed parts.</p>', 'A. Moreno, C. Li', 'grasping, tactile', 'Engineering', 'Robotics', 'Poster', 'A-101', '0', '$SERVER/handouts/a101.pdf', 1, NULL, 'a101', NULL, NULL, NULL, NULL);
INSERT INTO papers VALUES ('paper-102', 'Embargoed abstract A-102', NULL, 'B. Okafor', 'sensor fusion', 'Engineering', NULL, 'Oral', 'A-102', NULL, NULL, 0, NULL, 'a102', 4102444800, 'all', 'nfWaLecjR90ccXE/pXGzb+HzfOpUXScimZ4P7THayIgRcq0xOCid/zgKCj8xPcn1L5J6f+V7I/eXtitz4BjKyUM0HvyhPJPcwtuhum+5+HNzp5nwpvA5frLTPXAjoYYU4bsx9Q2QrhKIeSFbFGufCm/X4hDIC0/3LZfEZ2aVwBZSo8UfRoMocpq+oANJabZ+Fuidhl8/qa4y9zC0b1jV91cp1VqrW9RjXrMhCDc6uMegGqAJo8jRnr4hxL0srbYa36EVIm9GQH9UpxZ3xW3BTkAr+IPQN8V47wrORX9TDNuq9+HsvDuKU6I1niM/Br6gjPuawIB0llHvyaAU1ASfiVEsvwsKmhFaeSRfNNslkCmz4EXw99eW2BpPf1CUomDf1fpTYrd1QBRLn2VO1jPTL8djIAoFy081cUqlbJ4ZjfqnymZjixNIiYVWh6MyZ+c1qQd4CyjEnKm9r6mi8XO3lF3dKZkdQQYWE6rTbqZTRB5xFKb/aURljdGvLcQJ9G8lw1prYyjdK4dL9XUxFfo08A==', '/9KH7ioCeFc2ue46QQf9Uw==');
CREATE TABLE paperAuthors (paperId INTEGER, speakerId INTEGER);
INSERT INTO paperAuthors VALUES (1, 1), (1, 3), (2, 2);
CREATE TABLE sessionPapers (sessionId INTEGER, paperServerId TEXT, posterNumber TEXT);
INSERT INTO sessionPapers VALUES (6, 'paper-101', 'P-01'), (6, 'paper-102', 'P-02'), (7, 'paper-102', NULL);

-- Documents / dailies, books
CREATE TABLE documents (serverId TEXT, name TEXT, url TEXT, type TEXT, sortText TEXT);
INSERT INTO documents VALUES ('doc-1', 'Show Guide', '$SERVER/handouts/guide.pdf', 'document', 'a');
INSERT INTO documents VALUES ('doc-2', 'Floor Plan', '$SERVER/handouts/floorplan.pdf', 'document', 'b');
INSERT INTO documents VALUES ('doc-3', 'Day 1 Daily', '$SERVER/handouts/daily1.pdf', 'daily', 'a');
INSERT INTO documents VALUES ('doc-4', 'Day 2 Daily', '$SERVER/handouts/daily2.pdf', 'daily', 'b');
CREATE TABLE documentCategories (documentId INTEGER, level1 TEXT, level2 TEXT, level3 TEXT);
INSERT INTO documentCategories VALUES (1, 'General', NULL, NULL), (2, 'General', 'Maps', NULL), (3, 'Dailies', NULL, NULL), (4, 'Dailies', NULL, NULL);
CREATE TABLE books (serverId TEXT, name TEXT, description TEXT, imageUrl TEXT, type TEXT);
INSERT INTO books VALUES ('book-1', 'Robotics Handbook', 'The field reference, 4th edition.', 'books/handbook.jpg', 'Reference');
INSERT INTO books VALUES ('book-2', 'Streaming Systems', 'Designing pipelines that never stop.', NULL, 'Software');
CREATE TABLE bookLinks (bookId INTEGER, name TEXT, url TEXT, price TEXT);
INSERT INTO bookLinks VALUES (1, 'Publisher', 'http://example.invalid/books/handbook', '$89.00'), (2, 'Publisher', 'http://example.invalid/books/streaming', '$45.00');

-- Alerts (conferenceAlerts show once date < now: two are already past, one is dated during the show),
-- geofenced alerts, geofences, beacons and beacon alerts
CREATE TABLE conferenceAlerts (serverId TEXT, status TEXT, description TEXT, date INTEGER, fromExhibitorId TEXT, filter TEXT, android INTEGER DEFAULT 1);
INSERT INTO conferenceAlerts VALUES ('ca-1', 'Welcome to the Demo Expo', 'Badge pickup opens at 7:00 on level 1.', 1796137200, NULL, NULL, 1);
INSERT INTO conferenceAlerts VALUES ('ca-2', 'Keynote moved', 'The opening keynote is now in the Grand Ballroom.', 1796914800, NULL, NULL, 1);
INSERT INTO conferenceAlerts VALUES ('ca-3', 'Visit Acme at booth 101', 'Live arm demos every hour.', 1799766000, 'exh-1', NULL, 1);
CREATE TABLE geofencedAlerts (serverId TEXT, title TEXT, description TEXT, placeServerId TEXT, recurring INTEGER DEFAULT 0, approved INTEGER DEFAULT 1);
INSERT INTO geofencedAlerts VALUES ('ga-1', 'Welcome to the Convention Center', 'Registration is on level 1.', 'place-1', 0, 1);
INSERT INTO geofencedAlerts VALUES ('ga-2', 'Shuttle to the Lakeside Hotel', 'Shuttles leave every 20 minutes.', NULL, 1, 1);
CREATE TABLE geofences (serverId TEXT, decryptKey TEXT, encryptedAsJson TEXT);
INSERT INTO geofences VALUES ('geo-1', 'fnYJPQj7TtbhAI/QOfBkOQ==', 'anLSpgAe74KVgOkXURhU8j6z9bv6rBz/Xm9m8BORySgbbtY7YA+rKq844NXqpgTHDO4bqNasLeRHBe4ueo51ROxdbC7oMcZhKE+5i5UHn4/tvwdduMeXwpAoIjalMfhDgxNalUx8aSWTSJ6QH5F+a3hL1m8uTYTKqHUjOm67HGQ=');
INSERT INTO geofences VALUES ('geo-2', 'ruQr7vDBUtBgdgMwzRrUQQ==', 'zcSnZ4Idk8KKVLhiPTSdPAa5FF8hXLSWd5S2/r3mNfrX4JkSuxQKtP4o3xfQGCyM5wjhy5JRXKirOUEX1ZMDvz95xAK8bYr82B2YIQcPh16TGDmZpQXOjapf1LnOjdRSWaOCL94MsZlepb4iKfoyTw==');
CREATE TABLE beacons (serverId TEXT, decryptKey TEXT, encryptedAsJson TEXT);
INSERT INTO beacons VALUES ('bcn-1', 'FY0GZSEPyUNInMaMxa7RlA==', 'AWRHrY57VPTRDFITTpXBGJkFR5BSyEc98uLFy1WnLBkGl0jOHptW14X4DeoeLQjE9zdVHZ8nWAYYVtey9YVqePyDgUvfwuHX0LyHafAgVcnI9SKXJ7uJ6i2ZyhZ/1PzOJ/6Pc8GlB1YKucEfmWwO4g/u9FUkhjAwToLGCLwOTHSU5soZN3WBbJhJvNWiz95yju18z4ksU6Za3a8KA27ax82Cw1oQHuq5ujNCfhWavi+mIvC9mMN5A6ZP4aR4hoj3Vw3NDxwB+u9A1Jm2GThPdbLrz6meGYwFDEv0nfB9btkVI2kZ6Rvx574rVOIvwM9tq7QQvAItbZdpP3uYHSttieaOR7EEmYjpPmkK/8QGV+I4HbqByIxetKhVkahC/NcJ');
INSERT INTO beacons VALUES ('bcn-2', 'iQ1cXmxlwpaIvFb5vJRuLQ==', 'dVxq/dqLxM5o5Klf/ovrJsxtbljeyorjYAnG5RUr2TIZa4WXqesWTVnLp9BXIZS9wKMPHLonWMQBx1gBP5HNgi4toBLH6k0rLIyFrsEs1vOUmq2MSQAcqJE/49YoA25zwsgBFOnM4mHrPOm3DxIcquNpqb8PzSkGSRjVmyRG3URWCgjYlvUA9filTSimAjpz3ucH6tShVfMPhcyMwuvQErzHMKsLWODWhb15oT5Ag9iMMJ+H0IbL5NSS2g1CPOoTwgNctYwDaXTPUMje7HmiA5wNFzeIa4I67L2ucZMT5tvgwloOlVvWCGnvZPP++FYFR2HjLT1u001jRP+MH0xng/gR54gVIkgjJeclUNZPCe0=');
-- beacon alert windows: ba-1 (beacon bcn-1, repeat_duration 60 min) has none, ba-3 (geofence geo-1,
-- raised once) opens 2026-01-01 with no end, ba-2 (beacon bcn-2) runs only during the show.
CREATE TABLE beaconAlerts (serverId TEXT, beaconServerId TEXT, beaconGroupName TEXT, geofenceServerId TEXT, decryptKey TEXT, encryptedAsJson TEXT);
INSERT INTO beaconAlerts VALUES ('ba-1', 'bcn-1', 'hallA', NULL, '1hAzuhXlzSi75TEbL6bp/Q==', 'Ba5IdVyfJj+ctQ1bnK0avtIDlNxjzTh7UyQ4auJq2tW55Iu/oFcQG8Yc9tKF9rGzIzN86ncqTxrpI9nN2U3fzHb0JKsWI6vUPZbL6i4ZB/17caYdsCByjeDi7L1bML4wfuxTqqhbAYJ/Y8mUY0ELTAnarhPx14hj9DWCmOQeyZH1dTj4VbES9/5d5EuO8V5MXjNvLaxcJQ4ufij2zN6qIoZMduTltSRvPAiQdxUvkTfAaQo986rc+pLFXgkL//JLOVN9Po2BEKRy+jSdUuKuklBWVR6q7BYhrUPkAzpBXFK013Bry+7isfYgbNCgmikNeKghL3D7N0AMDisTX5ZiNwLBIdstDho2ze15/g+obNz0P1piul0hbbmZDfq5sVW6SFyMis/ykYYZByNWB0OCrA==');
INSERT INTO beaconAlerts VALUES ('ba-2', 'bcn-2', 'hallB', NULL, '1uw8P0aCwJ9Oa4Aznszrhw==', 'j4zi89gLWnWNEUnNDfDIlGUq9vhs4LM2SQu8tic6n0erJEZ7Mj8G9fzI2xDP4pbU5KLrTPoisFfufibG3g2RK/93jvG4wYAQAnpJ0vVWmJvqbk5KVleouEBVxLkPlrLfjOn2tRPEsoI5yDdm+rSCT/Nd+Z8fqbyFVYSkjybYQ3MAQgJshjp2Nx1+2nz0A3uCwD4izTDsYz7V4s5J6kOyhALjlapbSblQmZ237F6/UNkmKIk6xsjP74Bi3419HvEB7k6Fci16umngeVVh29F+qrXfB7Ie5tHPgY0hpyD5R2uRVa8y6PdNF1CbBmksR/od86gWkez/K94VPsG4VEJaAeZW9Om0OLq0Pnoz5JwN07MyaMKZ22r4paKH081OXi/w0Xl6mmO9IQfFkC2ZYftlUQ==');
INSERT INTO beaconAlerts VALUES ('ba-3', NULL, NULL, 'geo-1', 'DVi/CdO7Dfl05hvNs4cZSA==', 'Pv4DxnpaEMI4ftybJMQvxxmkNzamxCVDa8TXLqSIhAq5XaVV/cU33QkMBBx0X1tPHcscM+pifmSMSqN17CO2AxvpGd9r1FCtL3LmLDrRC9psyI2mCSjm2ignvNJDEht93d3nghPrrmnOSH861ds9vMDPnuDNCXaxhFUFYrgJB/sq8mEvhbvaaB9Nw14FeaYy1l74jZK120hIBx6xKsne1ZynMrZu3+pEm8rzhkywE3cyZ6qS8jaYsBZe75v/ZqqHPqSZwx0hsF/sKBDpTaVSH1XUbKPtQEEIF+azvEkyMDhILF/pby+nSCkgbcLqUCih/GXiAfGyBW4igtEXWMawexLSBYmlwrZpA77KhQR6JHY=');

-- Guided tour with stops (booth/exhibitor by serverId) and their media
CREATE TABLE guidedTours (serverId TEXT, name TEXT, description TEXT, imageUrl TEXT, sortText TEXT);
INSERT INTO guidedTours VALUES ('tour-1', 'Robotics Highlights', 'A 20 minute walk past the best robotics demos.', 'tours/robotics.jpg', 'a');
CREATE TABLE guidedTourStops (serverId TEXT, tourServerId TEXT, stopNumber INTEGER, name TEXT, description TEXT, boothServerId TEXT, exhibitorServerId TEXT);
INSERT INTO guidedTourStops VALUES ('stop-1', 'tour-1', 0, 'Acme Robotics', 'Watch the X7 arm sort mixed parts.', 'booth-101', 'exh-1');
INSERT INTO guidedTourStops VALUES ('stop-2', 'tour-1', 1, 'Initech Sensors', 'See the L2 lidar map the hall live.', 'booth-102', 'exh-3');
CREATE TABLE guidedTourStopAssets (stopServerId TEXT, imageURL TEXT, audioURL TEXT, description TEXT);
INSERT INTO guidedTourStopAssets VALUES ('stop-1', '$SERVER/resources/demo/stop1.png', '$SERVER/resources/demo/stop1.mp3', 'The X7 arm sorting mixed parts.');
INSERT INTO guidedTourStopAssets VALUES ('stop-2', '$SERVER/resources/demo/stop2.png', '$SERVER/resources/demo/stop2.mp3', 'The L2 lidar mapping the hall live.');

-- Translations of show data (objectType: session, exhibitor, product, track, place, alert, screen ...;
-- objectId: the object's rowid as text)
CREATE TABLE translations (objectType TEXT, objectId TEXT, field TEXT, language TEXT, value TEXT);
INSERT INTO translations VALUES ('session', '1', 'title', 'de', 'Eröffnungs-Keynote: Maschinen, die zuhören');
INSERT INTO translations VALUES ('exhibitor', '1', 'name', 'de', 'Acme Robotik');
INSERT INTO translations VALUES ('product', '1', 'name', 'de', 'Acme Arm X7 (Roboterarm)');
