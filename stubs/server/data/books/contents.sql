-- Makes each sample book's contents.db: its table of contents (Pages, in reading order) and its
-- dictionary. Run from this folder: python3 -c "import sqlite3; sqlite3.connect(':memory:').executescript(open('contents.sql').read())"
ATTACH 'forces/1/contents.db' AS forces1;
ATTACH 'forces/2/contents.db' AS forces2;
ATTACH 'light/1/contents.db' AS light1;
ATTACH 'cells/1/contents.db' AS cells1;
ATTACH 'poems/1/contents.db' AS poems1;
ATTACH 'maps/1/contents.db' AS maps1;

PRAGMA forces1.page_size = 1024;
CREATE TABLE forces1.Pages (PID TEXT, Title TEXT, SubTitle TEXT, Type TEXT, ColorHex TEXT, PageNumDisplay TEXT);
CREATE TABLE forces1.Dictionary (Word TEXT, Definition TEXT);
INSERT INTO forces1.Pages VALUES ('cover', 'Forces and Motion', '', '0', '#1976d2', '1'),
  ('push', 'Pushes and pulls', 'What a force does', '2', '#1976d2', '2');
INSERT INTO forces1.Dictionary VALUES ('force', 'A push or a pull.'), ('friction', 'A force that slows things down.');

PRAGMA forces2.page_size = 1024;
CREATE TABLE forces2.Pages (PID TEXT, Title TEXT, SubTitle TEXT, Type TEXT, ColorHex TEXT, PageNumDisplay TEXT);
CREATE TABLE forces2.Dictionary (Word TEXT, Definition TEXT);
INSERT INTO forces2.Pages VALUES ('cover', 'Forces and Motion', '', '0', '#1976d2', '1'),
  ('push', 'Pushes and pulls', 'What a force does', '2', '#1976d2', '2'),
  ('speed', 'Speed', 'How fast things move', '2', '#1976d2', '3'),
  ('notes', 'Teacher notes', '', '1', '#616161', 'TG');
INSERT INTO forces2.Dictionary VALUES ('force', 'A push or a pull.'), ('friction', 'A force that slows things down.'),
  ('speed', 'How far something moves in a unit of time.');

PRAGMA light1.page_size = 1024;
CREATE TABLE light1.Pages (PID TEXT, Title TEXT, SubTitle TEXT, Type TEXT, ColorHex TEXT, PageNumDisplay TEXT);
CREATE TABLE light1.Dictionary (Word TEXT, Definition TEXT);
INSERT INTO light1.Pages VALUES ('cover', 'Light and Colour', '', '0', '#7b1fa2', '1'),
  ('rainbow', 'The rainbow', 'Splitting white light', '2', '#7b1fa2', '2'),
  ('shadow', 'Shadows', 'Where light cannot go', '2', '#7b1fa2', '3');
INSERT INTO light1.Dictionary VALUES ('prism', 'A glass block that splits light into colours.'), ('shadow', 'A dark shape where light is blocked.');

PRAGMA cells1.page_size = 1024;
CREATE TABLE cells1.Pages (PID TEXT, Title TEXT, SubTitle TEXT, Type TEXT, ColorHex TEXT, PageNumDisplay TEXT);
CREATE TABLE cells1.Dictionary (Word TEXT, Definition TEXT);
INSERT INTO cells1.Pages VALUES ('cover', 'Living Cells', '', '0', '#388e3c', '1'),
  ('parts', 'Parts of a cell', 'Nucleus, membrane, cytoplasm', '2', '#388e3c', '2');
INSERT INTO cells1.Dictionary VALUES ('cell', 'The smallest living unit.'), ('nucleus', 'The part of a cell that holds its genes.');

PRAGMA poems1.page_size = 1024;
CREATE TABLE poems1.Pages (PID TEXT, Title TEXT, SubTitle TEXT, Type TEXT, ColorHex TEXT, PageNumDisplay TEXT);
CREATE TABLE poems1.Dictionary (Word TEXT, Definition TEXT);
INSERT INTO poems1.Pages VALUES ('cover', 'Poems of the Sea', '', '0', '#c2185b', '1'),
  ('waves', 'Waves', 'A short poem', '2', '#c2185b', '2');
INSERT INTO poems1.Dictionary VALUES ('tide', 'The rise and fall of the sea.'), ('shore', 'The land along the sea.');

PRAGMA maps1.page_size = 1024;
CREATE TABLE maps1.Pages (PID TEXT, Title TEXT, SubTitle TEXT, Type TEXT, ColorHex TEXT, PageNumDisplay TEXT);
CREATE TABLE maps1.Dictionary (Word TEXT, Definition TEXT);
INSERT INTO maps1.Pages VALUES ('cover', 'Reading Maps', '', '0', '#0097a7', '1'),
  ('key', 'The map key', 'What the symbols mean', '2', '#0097a7', '2');
INSERT INTO maps1.Dictionary VALUES ('scale', 'How distances on a map compare to real ones.'), ('key', 'The list of symbols on a map.');
