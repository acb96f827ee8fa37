-- The app's database: schema and a small sample of content (placeholders, not the real tafsir).
CREATE TABLE categories (
    id INTEGER PRIMARY KEY,
    parent_id INTEGER NOT NULL DEFAULT 0,
    title TEXT,
    description TEXT,
    image TEXT,
    type INTEGER NOT NULL DEFAULT 0,
    has_children INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE posts (
    id INTEGER PRIMARY KEY,
    category_id INTEGER NOT NULL,
    parent_category_id INTEGER NOT NULL,
    title TEXT NOT NULL DEFAULT '',
    content TEXT,
    content_type INTEGER NOT NULL DEFAULT 0,
    image TEXT,
    audio TEXT,
    youtube_id TEXT,
    note TEXT,
    highlight INTEGER NOT NULL DEFAULT 0,
    bookmark INTEGER NOT NULL DEFAULT 0,
    favorite INTEGER NOT NULL DEFAULT 0,
    read INTEGER NOT NULL DEFAULT 0
);
INSERT INTO categories (id, parent_id, title, description, image, type, has_children) VALUES
    (1, 0, 'مقدمة', 'نص تجريبي: تعريف بجزء تبارك.', 'intro.png', 0, 0),
    (2, 0, 'تفسير السور', 'نص تجريبي: سور جزء تبارك.', '', 0, 1),
    (3, 0, 'فوائد', 'نص تجريبي: قسم بلا منشورات.', '', 0, 0),
    (4, 2, 'سورة الملك', 'نص تجريبي: تفسير سورة الملك.', 'intro.png', 0, 0),
    (5, 2, 'سورة القلم', 'نص تجريبي: تفسير سورة القلم.', '', 1, 0);
INSERT INTO posts (id, category_id, parent_category_id, title, content, content_type, image, audio, youtube_id, note, highlight) VALUES
    (1, 1, 1, 'عن هذا الجزء', 'نص تجريبي عادي عن جزء تبارك.', 0, 'page1.png', '', '', 'ملاحظة تجريبية', 1),
    (2, 1, 1, '', '<b>نص تجريبي</b> بصيغة HTML
سطر ثان', 1, '', '', '', '', 0),
    (3, 4, 2, 'الآية الأولى', 'نص تجريبي مع تلاوة قصيرة.', 0, '', 'tone.wav', '', '', 0),
    (4, 4, 2, 'الآية الثانية', 'نص تجريبي مع مقطع فيديو.', 0, '', '', 'M7lc1UVf-VE', '', 0),
    (5, 5, 2, 'الآية الأولى من القلم', 'نص تجريبي أول من سورة القلم.', 0, '', '', '', '', 0),
    (6, 5, 2, 'الآية الثانية من القلم', 'نص تجريبي ثان من سورة القلم.', 0, '', '', '', '', 0);
