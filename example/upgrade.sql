-- An example upgrade SQL file: a multi-language table t_demo_l of main table t_demo, and the translation
-- records of an applied version 1.0 and a new version 1.1 of its English texts.
CREATE TABLE t_demo (fid BIGINT PRIMARY KEY);
CREATE TABLE t_demo_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(100) DEFAULT ' ', fdescription VARCHAR(200) DEFAULT ' ');

-- fid 1 still holds the text of 1.0; a user edited fid 2; fid 3 has no English row yet;
-- the rows of fid 4 hold the marker ' ' that the fix job mends outside zh_CN.
INSERT INTO t_demo_l VALUES ('p1', 1, 'en_US', 'Customer', 'A customer');
INSERT INTO t_demo_l VALUES ('p2', 2, 'en_US', 'My supplier', 'A supplier');
INSERT INTO t_demo_l VALUES ('p4', 4, 'en_US', ''' ''', ''' ''');
INSERT INTO t_demo_l VALUES ('p5', 4, 'zh_CN', ''' ''', ''' ''');

INSERT INTO t_int_batchsql_record (fid, fproductcode, fapp, fcloud, froutekey, ftablename, fdatakey, flocaleid,
    fversion, fdataid, fdata, fstatus, fapplytime) VALUES
    (1, 'demo', 'bd', 'base', 'basedata', 't_demo_l', 'fid', 'en_US', '1.0', '1', '{"fname":"Customer"}', 'APPLY', CURRENT_TIMESTAMP),
    (2, 'demo', 'bd', 'base', 'basedata', 't_demo_l', 'fid', 'en_US', '1.0', '2', '{"fname":"Supplier"}', 'APPLY', CURRENT_TIMESTAMP);
INSERT INTO t_int_batchsql_record (fid, fproductcode, fapp, fcloud, froutekey, ftablename, fdatakey, flocaleid,
    fversion, fdataid, fdata) VALUES
    (3, 'demo', 'bd', 'base', 'basedata', 't_demo_l', 'fid', 'en_US', '1.1', '1', '{"fname":"Client"}'),
    (4, 'demo', 'bd', 'base', 'basedata', 't_demo_l', 'fid', 'en_US', '1.1', '2', '{"fname":"Vendor"}'),
    (5, 'demo', 'bd', 'base', 'basedata', 't_demo_l', 'fid', 'en_US', '1.1', '3', '{"fname":"Material"}');
