-- 实体表（实体名 = 表名；属性 p = 列 p，ref.id = 列 ref，ref.x = 列 ref_x）
-- 体系、维度、视图、业务模型、数据集
create table epm_model (id bigint primary key, number varchar(100), name varchar(200), reporttype varchar(10));
create table epm_dimension (id bigint primary key, model bigint, number varchar(100), name varchar(200), shortnumber varchar(50), fieldmapped varchar(50), membermodel varchar(100), dseq int, keeptree boolean, isorder boolean);
create table epm_dimensionview (id bigint primary key, model bigint, dimension bigint, number varchar(100), businessmodel bigint);
create table eb_businessmodel (id bigint primary key, model bigint);
create table eb_dataset (id bigint primary key, model bigint, number varchar(100), name varchar(200), businessmodel bigint);
create table eb_datasetdim (id bigint primary key, dataset bigint, dimension bigint, dseq int);
-- 维度成员（view 非空为分析视图成员）
create table epm_entitymembertree (id bigint primary key, model bigint, dimension bigint, number varchar(100), name varchar(200), longnumber varchar(500), parent bigint, isleaf boolean, level int, dseq int, aggoperation varchar(10), dataset bigint, datatype varchar(10), partindex int, membersource varchar(10), view bigint);
create table epm_accountmembertree (id bigint primary key, model bigint, dimension bigint, number varchar(100), name varchar(200), longnumber varchar(500), parent bigint, isleaf boolean, level int, dseq int, aggoperation varchar(10), dataset bigint, datatype varchar(10), partindex int, membersource varchar(10), view bigint);
create table epm_periodmembertree (id bigint primary key, model bigint, dimension bigint, number varchar(100), name varchar(200), longnumber varchar(500), parent bigint, isleaf boolean, level int, dseq int, aggoperation varchar(10), dataset bigint, datatype varchar(10), partindex int, membersource varchar(10), view bigint);
create table epm_versionmembertree (id bigint primary key, model bigint, dimension bigint, number varchar(100), name varchar(200), longnumber varchar(500), parent bigint, isleaf boolean, level int, dseq int, aggoperation varchar(10), dataset bigint, datatype varchar(10), partindex int, membersource varchar(10), view bigint);
create table epm_datatypemembertree (id bigint primary key, model bigint, dimension bigint, number varchar(100), name varchar(200), longnumber varchar(500), parent bigint, isleaf boolean, level int, dseq int, aggoperation varchar(10), dataset bigint, datatype varchar(10), partindex int, membersource varchar(10), view bigint);
create table epm_changetypemembertree (id bigint primary key, model bigint, dimension bigint, number varchar(100), name varchar(200), longnumber varchar(500), parent bigint, isleaf boolean, level int, dseq int, aggoperation varchar(10), dataset bigint, datatype varchar(10), partindex int, membersource varchar(10), view bigint);
create table epm_audittrailmembertree (id bigint primary key, model bigint, dimension bigint, number varchar(100), name varchar(200), longnumber varchar(500), parent bigint, isleaf boolean, level int, dseq int, aggoperation varchar(10), dataset bigint, datatype varchar(10), partindex int, membersource varchar(10), view bigint);
create table epm_icmembertree (id bigint primary key, model bigint, dimension bigint, number varchar(100), name varchar(200), longnumber varchar(500), parent bigint, isleaf boolean, level int, dseq int, aggoperation varchar(10), dataset bigint, datatype varchar(10), partindex int, membersource varchar(10), view bigint);
create table epm_metricmembertree (id bigint primary key, model bigint, dimension bigint, number varchar(100), name varchar(200), longnumber varchar(500), parent bigint, isleaf boolean, level int, dseq int, aggoperation varchar(10), dataset bigint, datatype varchar(10), partindex int, membersource varchar(10), view bigint);
create table epm_userdefinedmembertree (id bigint primary key, model bigint, dimension bigint, number varchar(100), name varchar(200), longnumber varchar(500), parent bigint, isleaf boolean, level int, dseq int, aggoperation varchar(10), dataset bigint, datatype varchar(10), partindex int, membersource varchar(10), view bigint);
-- 业务规则
create table eb_bizruleset (id bigint primary key, model bigint, number varchar(100), name varchar(200), ruletype varchar(10), usescope clob, index int, groupid bigint, status boolean, executerange varchar(10), applicationscenario varchar(10), formulastring clob, formulastringforparse clob, mdxleft clob, mdxright clob, periodoffset clob, successors clob, offsetsuccessors clob, bizctrlrange bigint, leftmember clob, maindimension bigint, ifhasnotparam boolean);
create table eb_bizrulesetacc (id bigint primary key, ruleid bigint, isleft boolean, memberkey varchar(100), aggtype int, periodshift boolean, dimenstionjsonfix clob, dimenstionjsonvar clob);
create table eb_rulefunctionsentity (id bigint primary key, ruleid bigint, functionshowstr clob, functionkey varchar(100), functioninfostr clob, functiontype varchar(50));
create table eb_periodvariable (id bigint primary key, model bigint, number varchar(100), offset int, dimension_number varchar(100));
create table eb_leafbizruletemplatedis (id bigint primary key, template bigint, bizrule bigint);
create table eb_reportvar (id bigint primary key, model bigint, processtype varchar(10), number varchar(100), dimension_number varchar(100), membervalue varchar(2000));
-- 事实表登记（数据集_版本 -> 表键）与度量结构
create table t_eb_facttablekey (fid bigint primary key, fmodelid bigint, fdatasetid bigint, fversionid bigint, ftablekey varchar(50));
create table t_eb_structofmetric (fid bigint primary key, fmodelid bigint, fisagg int);
-- 维度关系方案：行列维度简码、有效组织编码（逗号分隔）
create table eb_dimrelation (id bigint primary key, rowdims varchar(500), coldims varchar(500), orgs clob);
-- 分析画布沙盘、参数
create table eb_analysiscanvasdataset (id bigint primary key, dataset bigint, canvasid bigint, boxid bigint, analysiscubeid bigint, analysiscubenum varchar(100), seq int);
create table epm_paramsetting (id bigint primary key, model bigint, code varchar(100), number varchar(100), paramvalue varchar(2000));
