-- Tables that the plug-ins' own SQL reads, with only the columns it names.
CREATE TABLE t_pdm_route (
    fcreateorgid BIGINT,
    fprocesstype VARCHAR(10),
    fmaterialid BIGINT,
    fmaterialgroupid BIGINT,
    fversionid BIGINT
);

-- Component-list change bill rows: the component list each row changes (as text).
CREATE TABLE t_pom_xmanustockentry_b (
    fstockid VARCHAR(20)
);

CREATE TABLE t_om_xmftstockentry_a (
    fstockid VARCHAR(20)
);
