-- Makes the sample submissions' answers databases (submissions.json): a row per question, with its
-- marks. Run from this folder: python3 -c "import sqlite3; sqlite3.connect(':memory:').executescript(open('submissions.sql').read())"
ATTACH 'submissions/sub-1.db' AS sub1;

PRAGMA sub1.page_size = 1024;
CREATE TABLE sub1.Answers (QuestionID TEXT, Answer TEXT, BaseMark INTEGER, ScoreMark INTEGER);
INSERT INTO sub1.Answers VALUES ('q1', 'a push', 4, 4), ('q2', 'friction', 6, 3);
