INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 1, 1, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 2, 3, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (400, 1, 4, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (660, 2, 5, 0);
