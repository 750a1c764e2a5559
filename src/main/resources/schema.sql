-- Tables that the plug-ins' own SQL reads, with only the columns it names.
CREATE TABLE t_pdm_route (
    fcreateorgid BIGINT,
    fprocesstype VARCHAR(10),
    fmaterialid BIGINT,
    fmaterialgroupid BIGINT,
    fversionid BIGINT
);
CREATE TABLE t_sfc_dpentry_opr (
    fid BIGINT,
    fentryid BIGINT,
    fmroorderentryid BIGINT,
    forderno VARCHAR(50)
);
CREATE TABLE t_sfc_dpsubentry_rpt (
    fentryid BIGINT,
    freportbegintime TIMESTAMP,
    freportendtime TIMESTAMP
);
CREATE TABLE t_sfc_dailyplan_new (
    fid BIGINT,
    fbillno VARCHAR(50)
);

-- Component-list change bill rows: the component list each row changes (as text).
CREATE TABLE t_pom_xmanustockentry_b (
    fstockid VARCHAR(20)
);

CREATE TABLE t_om_xmftstockentry_a (
    fstockid VARCHAR(20)
);
