-- 演示体系：体系 1，业务模型 1，数据集 1；维度 11-19；成员 id = 维度id*100 + 序号（根 01）
insert into epm_model values (1, 'DemoModel', '演示体系', 'BGM');
insert into eb_businessmodel values (1, 1);
insert into eb_dataset values (1, 1, 'DS01', '演示数据集', 1);
insert into epm_dimension values
(11, 1, 'Entity', '组织', 'Entity', null, 'epm_entitymembertree', 1, false, false),
(12, 1, 'Account', '科目', 'A', null, 'epm_accountmembertree', 2, false, false),
(13, 1, 'BudgetPeriod', '预算期间', 'BP', null, 'epm_periodmembertree', 3, false, true),
(14, 1, 'Version', '版本', 'V', null, 'epm_versionmembertree', 4, false, false),
(15, 1, 'DataType', '数据类型', 'DT', null, 'epm_datatypemembertree', 5, false, false),
(16, 1, 'ChangeType', '变动类型', 'CT', null, 'epm_changetypemembertree', 6, false, false),
(17, 1, 'AuditTrail', '审计线索', 'AT', null, 'epm_audittrailmembertree', 7, false, false),
(18, 1, 'InternalCompany', '往来组织', 'IC', null, 'epm_icmembertree', 8, false, false),
(19, 1, 'Metric', '度量', 'M', null, 'epm_metricmembertree', 9, false, false);
insert into eb_datasetdim values (1, 1, 11, 1), (2, 1, 12, 2), (3, 1, 13, 3), (4, 1, 14, 4), (5, 1, 15, 5), (6, 1, 16, 6), (7, 1, 17, 7), (8, 1, 18, 8), (9, 1, 19, 9);
insert into epm_entitymembertree values
(1101, 1, 11, 'Entity', '组织', 'Entity', 0, false, 1, 1, '+', null, null, 0, '0', null),
(1102, 1, 11, 'E01', '集团', 'Entity!E01', 1101, false, 2, 2, '+', null, null, 0, '0', null),
(1103, 1, 11, 'E0101', '北京公司', 'Entity!E01!E0101', 1102, true, 3, 1, '+', null, null, 0, '0', null),
(1104, 1, 11, 'E0102', '上海公司', 'Entity!E01!E0102', 1102, true, 3, 2, '+', null, null, 0, '0', null),
(1105, 1, 11, 'EntityNone', '无', 'Entity!EntityNone', 1101, true, 2, 3, '+', null, null, 0, '0', null);
insert into epm_accountmembertree values
(1201, 1, 12, 'Account', '科目', 'Account', 0, false, 1, 1, '+', 1, null, 0, '0', null),
(1202, 1, 12, 'A01', '利润', 'Account!A01', 1201, false, 2, 2, '+', 1, null, 0, '0', null),
(1203, 1, 12, 'A0101', '收入', 'Account!A01!A0101', 1202, true, 3, 1, '+', 1, null, 0, '0', null),
(1204, 1, 12, 'A0102', '成本', 'Account!A01!A0102', 1202, true, 3, 2, '+', 1, null, 0, '0', null),
(1205, 1, 12, 'ANone', '无', 'Account!ANone', 1201, true, 2, 3, '+', 1, null, 0, '0', null);
insert into epm_periodmembertree values
(1301, 1, 13, 'BudgetPeriod', '预算期间', 'BudgetPeriod', 0, false, 1, 1, '+', null, null, 0, '0', null),
(1302, 1, 13, 'FY2024', '2024年', 'BudgetPeriod!FY2024', 1301, false, 2, 2, '+', null, null, 0, '0', null),
(1303, 1, 13, 'FY2024.M01', '2024年1期', 'BudgetPeriod!FY2024!FY2024.M01', 1302, true, 3, 1, '+', null, null, 0, '0', null),
(1304, 1, 13, 'FY2024.M02', '2024年2期', 'BudgetPeriod!FY2024!FY2024.M02', 1302, true, 3, 2, '+', null, null, 0, '0', null),
(1305, 1, 13, 'FY2025', '2025年', 'BudgetPeriod!FY2025', 1301, false, 2, 3, '+', null, null, 0, '0', null),
(1306, 1, 13, 'FY2025.M01', '2025年1期', 'BudgetPeriod!FY2025!FY2025.M01', 1305, true, 3, 1, '+', null, null, 0, '0', null),
(1307, 1, 13, 'BPNone', '无', 'BudgetPeriod!BPNone', 1301, true, 2, 4, '+', null, null, 0, '0', null);
insert into epm_versionmembertree values
(1401, 1, 14, 'Version', '版本', 'Version', 0, false, 1, 1, '+', null, null, 0, '0', null),
(1402, 1, 14, 'BV', '预算版本', 'Version!BV', 1401, false, 2, 2, '+', null, null, 0, '0', null),
(1403, 1, 14, 'BV01', '初版', 'Version!BV!BV01', 1402, true, 3, 1, '+', null, null, 0, '0', null),
(1404, 1, 14, 'BV02', '调整版', 'Version!BV!BV02', 1402, true, 3, 2, '+', null, null, 0, '0', null),
(1406, 1, 14, 'BV03', '测算版', 'Version!BV!BV03', 1402, true, 3, 4, '+', null, null, 0, '0', null),
(1405, 1, 14, 'VNone', '无', 'Version!VNone', 1401, true, 2, 3, '+', null, null, 0, '0', null);
insert into epm_datatypemembertree values
(1501, 1, 15, 'DataType', '数据类型', 'DataType', 0, false, 1, 1, '+', null, null, 0, '0', null),
(1502, 1, 15, 'DTAll', '全部类型', 'DataType!DTAll', 1501, false, 2, 2, '+', null, null, 0, '0', null),
(1503, 1, 15, 'Budget', '预算数', 'DataType!DTAll!Budget', 1502, true, 3, 1, '+', null, null, 0, '0', null),
(1504, 1, 15, 'Actual', '实际数', 'DataType!DTAll!Actual', 1502, true, 3, 2, '+', null, null, 0, '0', null),
(1505, 1, 15, 'DTNone', '无', 'DataType!DTNone', 1501, true, 2, 3, '+', null, null, 0, '0', null);
insert into epm_changetypemembertree values
(1601, 1, 16, 'ChangeType', '变动类型', 'ChangeType', 0, false, 1, 1, '+', null, null, 0, '0', null),
(1602, 1, 16, 'CTAll', '全部变动', 'ChangeType!CTAll', 1601, false, 2, 2, '+', null, null, 0, '0', null),
(1603, 1, 16, 'CurrentPeriod', '本期', 'ChangeType!CTAll!CurrentPeriod', 1602, true, 3, 1, '+', null, null, 0, '0', null),
(1604, 1, 16, 'Opening', '期初', 'ChangeType!CTAll!Opening', 1602, true, 3, 2, '+', null, null, 0, '0', null),
(1605, 1, 16, 'CTNone', '无', 'ChangeType!CTNone', 1601, true, 2, 3, '+', null, null, 0, '0', null);
insert into epm_audittrailmembertree values
(1701, 1, 17, 'AuditTrail', '审计线索', 'AuditTrail', 0, false, 1, 1, '+', null, null, 0, '0', null),
(1702, 1, 17, 'ATAll', '全部线索', 'AuditTrail!ATAll', 1701, false, 2, 2, '+', null, null, 0, '0', null),
(1703, 1, 17, 'EntityInput', '录入', 'AuditTrail!ATAll!EntityInput', 1702, true, 3, 1, '+', null, null, 0, '0', null),
(1704, 1, 17, 'Adjust', '调整', 'AuditTrail!ATAll!Adjust', 1702, true, 3, 2, '+', null, null, 0, '0', null),
(1705, 1, 17, 'ATNone', '无', 'AuditTrail!ATNone', 1701, true, 2, 3, '+', null, null, 0, '0', null);
insert into epm_icmembertree values
(1801, 1, 18, 'InternalCompany', '往来组织', 'InternalCompany', 0, false, 1, 1, '+', null, null, 0, '0', null),
(1802, 1, 18, 'ICAll', '全部往来', 'InternalCompany!ICAll', 1801, false, 2, 2, '+', null, null, 0, '0', null),
(1803, 1, 18, 'ICE0101', '往来北京', 'InternalCompany!ICAll!ICE0101', 1802, true, 3, 1, '+', null, null, 0, '0', null),
(1804, 1, 18, 'ICE0102', '往来上海', 'InternalCompany!ICAll!ICE0102', 1802, true, 3, 2, '+', null, null, 0, '0', null),
(1805, 1, 18, 'ICNone', '无', 'InternalCompany!ICNone', 1801, true, 2, 3, '+', null, null, 0, '0', null);
insert into epm_metricmembertree values
(1901, 1, 19, 'Metric', '度量', 'Metric', 0, false, 1, 1, '+', null, '1', 0, '0', null),
(1902, 1, 19, 'MAll', '全部度量', 'Metric!MAll', 1901, false, 2, 2, '+', null, '1', 0, '0', null),
(1903, 1, 19, 'Money', '金额', 'Metric!MAll!Money', 1902, true, 3, 1, '+', null, '1', 0, '0', null),
(1904, 1, 19, 'Remark', '说明', 'Metric!MAll!Remark', 1902, true, 3, 2, '~', null, '3', 0, '0', null),
(1905, 1, 19, 'MNone', '无', 'Metric!MNone', 1901, true, 2, 3, '+', null, '1', 0, '0', null);
insert into t_eb_structofmetric values (1901, 1, 1), (1902, 1, 1), (1903, 1, 1), (1904, 1, 0), (1905, 1, 1);
-- 组织闭包表 t_eb_c<体系id><组织简码>：fid 的下级（含自身）fchild
create table t_eb_c1Entity (fid bigint, fchild bigint);
insert into t_eb_c1Entity values (1101, 1101), (1101, 1102), (1102, 1102), (1101, 1103), (1102, 1103), (1103, 1103), (1101, 1104), (1102, 1104), (1104, 1104), (1101, 1105), (1105, 1105);
-- 业务规则（bizrule）：R001 算术，R002 跨期（期间变量 LastPeriod 偏移 -1），R003 自定义函数 RecognitionP；模板 1 直接分配 R001、R003
insert into eb_bizruleset (id, model, number, name, ruletype, usescope, index, groupid, status, executerange, applicationscenario, formulastring, formulastringforparse, mdxleft, mdxright, periodoffset, successors, offsetsuccessors, bizctrlrange, leftmember, maindimension, ifhasnotparam) values
(1, 1, 'R001', '收入成本', '0', '[{"dimensionNumber":"Entity","memberList":[{"number":"E01","range":"50"}]},{"dimensionNumber":"BudgetPeriod","memberList":[{"number":"FY2024","range":"50"}]},{"dimensionNumber":"Version","memberList":[{"number":"BV01","range":"10"}]},{"dimensionNumber":"DataType","memberList":[{"number":"Budget","range":"10"}]},{"dimensionNumber":"ChangeType","memberList":[{"number":"CurrentPeriod","range":"10"}]},{"dimensionNumber":"AuditTrail","memberList":[{"number":"EntityInput","range":"10"}]},{"dimensionNumber":"InternalCompany","memberList":[{"number":"ICNone","range":"10"}]},{"dimensionNumber":"Metric","memberList":[{"number":"Money","range":"10"}]}]', 1, null, true, '1', null, 'MBR:[k0] = MBR:[k1] + MBR:[k2] * 2', null, null, null, null, null, null, 1, null, 12, false),
(2, 1, 'R002', '期初结转', '0', '[{"dimensionNumber":"Entity","memberList":[{"number":"E01","range":"50"}]},{"dimensionNumber":"BudgetPeriod","memberList":[{"number":"FY2024","range":"50"}]},{"dimensionNumber":"Version","memberList":[{"number":"BV01","range":"10"}]},{"dimensionNumber":"DataType","memberList":[{"number":"Budget","range":"10"}]},{"dimensionNumber":"ChangeType","memberList":[{"number":"Opening","range":"10"}]},{"dimensionNumber":"AuditTrail","memberList":[{"number":"EntityInput","range":"10"}]},{"dimensionNumber":"InternalCompany","memberList":[{"number":"ICNone","range":"10"}]},{"dimensionNumber":"Metric","memberList":[{"number":"Money","range":"10"}]}]', 2, null, true, '1', null, 'MBR:[k0] = MBR:[k1]', null, null, null, '{"k1":1}', null, null, 1, null, 12, false),
(3, 1, 'R003', '收入确认', '0', '[{"dimensionNumber":"Entity","memberList":[{"number":"E01","range":"50"}]},{"dimensionNumber":"BudgetPeriod","memberList":[{"number":"FY2024","range":"50"}]},{"dimensionNumber":"Version","memberList":[{"number":"BV01","range":"10"}]},{"dimensionNumber":"DataType","memberList":[{"number":"Actual","range":"10"}]},{"dimensionNumber":"ChangeType","memberList":[{"number":"CurrentPeriod","range":"10"}]},{"dimensionNumber":"AuditTrail","memberList":[{"number":"EntityInput","range":"10"}]},{"dimensionNumber":"InternalCompany","memberList":[{"number":"ICNone","range":"10"}]},{"dimensionNumber":"Metric","memberList":[{"number":"Money","range":"10"}]}]', 3, null, true, '1', null, 'MBR:[k0] = MBR:[F`RecognitionP`1]', null, null, null, null, null, null, 1, null, 12, false);
insert into eb_bizrulesetacc (id, ruleid, isleft, memberkey, aggtype, periodshift, dimenstionjsonfix, dimenstionjsonvar) values
(11, 1, true, 'k0', 0, false, '[{"dimNumber":"Account","dimShortNumber":"A","number":"A0102","longNumber":"Account!A01!A0102"}]', null),
(12, 1, false, 'k1', 0, false, '[{"dimNumber":"Account","dimShortNumber":"A","number":"A0101","longNumber":"Account!A01!A0101"}]', null),
(13, 1, false, 'k2', 0, false, '[{"dimNumber":"Account","dimShortNumber":"A","number":"A0101","longNumber":"Account!A01!A0101"},{"dimNumber":"ChangeType","dimShortNumber":"CT","number":"Opening","longNumber":"ChangeType!CTAll!Opening"}]', null),
(21, 2, true, 'k0', 0, false, '[{"dimNumber":"Account","dimShortNumber":"A","number":"A0101","longNumber":"Account!A01!A0101"}]', null),
(22, 2, false, 'k1', 0, true, '[{"dimNumber":"Account","dimShortNumber":"A","number":"A0101","longNumber":"Account!A01!A0101"},{"dimNumber":"ChangeType","dimShortNumber":"CT","number":"CurrentPeriod","longNumber":"ChangeType!CTAll!CurrentPeriod"},{"dimNumber":"BudgetPeriod","dimShortNumber":"BP","number":"@LastPeriod","longNumber":null,"variable":true}]', null),
(31, 3, true, 'k0', 0, false, '[{"dimNumber":"Account","dimShortNumber":"A","number":"A0101","longNumber":"Account!A01!A0101"}]', null),
(32, 3, false, 'k1', 0, false, '[{"dimNumber":"Account","dimShortNumber":"A","number":"A0101","longNumber":"Account!A01!A0101"},{"dimNumber":"DataType","dimShortNumber":"DT","number":"Budget","longNumber":"DataType!DTAll!Budget"}]', null);
insert into eb_rulefunctionsentity values (1, 3, '@RecognitionP(收入预算,0%,2,0)', 'F`RecognitionP`1', '{"account":"{\"memberKey\":\"k1\",\"refDimMembers\":[{\"dimNumber\":\"Account\",\"number\":\"A0101\"},{\"dimNumber\":\"DataType\",\"number\":\"Budget\"}]}","accountmemberkey":"k1","returnperiodnum":2,"confirmperiod":0,"taxrate":0}', 'RecognitionP');
insert into eb_periodvariable values (1, 1, 'LastPeriod', -1, 'BudgetPeriod');
insert into eb_leafbizruletemplatedis values (1, 1, 1), (2, 1, 3);
