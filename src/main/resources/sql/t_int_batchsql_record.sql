-- 批量翻译脚本记录表：每行是某版本中一条数据在一种语言下的译文，fdata 为翻译字段与译文的 JSON 对象
CREATE TABLE IF NOT EXISTS t_int_batchsql_record (
    fid BIGINT NOT NULL PRIMARY KEY,
    fproductcode VARCHAR(50),
    fapp VARCHAR(50),
    fcloud VARCHAR(50),
    froutekey VARCHAR(50),
    ftablename VARCHAR(100),
    fdatakey VARCHAR(50),
    flocaleid VARCHAR(20),
    fversion VARCHAR(50),
    fdataid VARCHAR(100),
    fdata CLOB,
    fstatus VARCHAR(20) DEFAULT 'WAIT',
    fapplytime TIMESTAMP
);
