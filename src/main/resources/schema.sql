-- Tables that the plug-ins' own SQL reads, with only the columns it names.
CREATE TABLE t_pdm_route (
    fcreateorgid BIGINT,
    fprocesstype VARCHAR(10),
    fmaterialid BIGINT,
    fmaterialgroupid BIGINT,
    fversionid BIGINT
);
