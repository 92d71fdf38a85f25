INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('cal_in_calculate', 'cal_in_calculate', 'in calculation'), ('cal_costrecord', 'cal_costrecord', 'cost record');
INSERT INTO t_cal_costprice (fid) VALUES (752057291171328000);
INSERT INTO t_cal_costpriceentry (fentryid, fid, fseq, fpricenum, fpricename, fentityobject) VALUES
 (201, 752057291171328000, 1, 'C1', 'cost one', 'pm_purorderbill');
INSERT INTO t_cal_costpricescheme (fid, fpriceobject, fentityobjectid) VALUES (1201, 'A', 'cal_costrecord'), (1202, 'G', 'cal_costrecord'), (1203, 'A', 'cal_costrecord'), (1204, 'A', 'cal_costrecord'), (1205, 'J', 'cal_costrecord'), (1206, 'A', 'cal_in_calculate');
INSERT INTO t_cal_costpriceschemeentry (fentryid, fid, fseq, fsrcprice, fdestprice, fcostprice) VALUES
 (1211, 1201, 1, ',P1,P2,', 'P1', 'C1'), (1221, 1202, 1, 'P1', '', 'C1'), (1231, 1203, 1, 'P12', '', 'C1'),
 (1241, 1204, 1, 'P1,P2,P3,P4,P5,P6,P7,P8,P9,P10,P11', '', 'C1'), (1251, 1205, 1, 'P1,P2', '', 'C1'), (1261, 1206, 1, '', '', 'YS-SGLR-001');
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (10, 'ORG1', 'org one');
INSERT INTO t_cal_costaccount (fid) VALUES (30);
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (51, 'M1', 'mat one'), (53, 'M3', 'mat three');
INSERT INTO t_bd_materialgroup (fid, fnumber, fname, flongnumber, flevel, fparentid) VALUES
 (61, '01', 'group 01', '01', 1, 0), (62, '0101', 'group 0101', '01.0101', 2, 61);
INSERT INTO t_cal_fallprice_setting (fid, fnumber, fname, fprovisionway, fcalorgid, fcostaccountid, fenable) VALUES
 (1301, 'FP1', 'good', 'A', 10, 30, '0'), (1302, 'FP2', 'empty', 'A', 10, 30, '0'), (1303, 'FP3', 'overlap', 'A', 10, 30, '0'),
 (1304, 'FP4', 'nested', 'B', 10, 30, '0'), (1305, 'FP5', 'other scheme', 'A', 10, 30, '0'), (1306, 'FP6', 'enabled', 'A', 10, 30, '1');
INSERT INTO t_cal_fallprice_settingentry (fentryid, fid, fseq, fmaterialid, fmaterialgroupid, finvagefrom, finvageto) VALUES
 (1311, 1301, 1, 51, 0, 0, 30), (1312, 1301, 2, 51, 0, 31, 60), (1331, 1303, 1, 52, 0, 0, 30), (1332, 1303, 2, 52, 0, 20, 40),
 (1341, 1304, 1, 0, 61, 0, 30), (1342, 1304, 2, 0, 62, 0, 30), (1351, 1305, 1, 53, 0, 0, 30), (1361, 1306, 1, 53, 0, 0, 30);
INSERT INTO t_cal_calrange (fid) VALUES (81), (82);
INSERT INTO t_cal_balance (fid, fcalrangeid, fmaterialid) VALUES (91, 81, 51), (92, 82, 52);
INSERT INTO t_bd_materialgroupdetail (fid, fgroupid, fmaterialid) VALUES (93, 62, 52);
INSERT INTO t_cal_calrange_matsetting (fid, fcalrangeid) VALUES (1401, 81), (1402, 82), (1403, 81);
INSERT INTO t_cal_calrange_matsettingentry (fentryid, fid, fseq, fmaterialid, fmaterialgroupid) VALUES
 (1411, 1401, 1, 51, 0), (1421, 1402, 1, 0, 61), (1431, 1403, 1, 53, 0);
INSERT INTO t_cal_pricelib (fid) VALUES (747819409392815104);
INSERT INTO t_cal_pricelibentry (fentryid, fid, fseq, fpricenum, fpricename, fentityobject) VALUES (101, 747819409392815104, 1, 'P1', 'price 1', 'pm_purorderbill'), (102, 747819409392815104, 2, 'P2', 'price 2', 'pm_purorderbill'), (103, 747819409392815104, 3, 'P3', 'price 3', 'pm_purorderbill'), (104, 747819409392815104, 4, 'P4', 'price 4', 'pm_purorderbill'), (105, 747819409392815104, 5, 'P5', 'price 5', 'pm_purorderbill'), (106, 747819409392815104, 6, 'P6', 'price 6', 'pm_purorderbill'), (107, 747819409392815104, 7, 'P7', 'price 7', 'pm_purorderbill'), (108, 747819409392815104, 8, 'P8', 'price 8', 'pm_purorderbill'), (109, 747819409392815104, 9, 'P9', 'price 9', 'pm_purorderbill'), (110, 747819409392815104, 10, 'P10', 'price 10', 'pm_purorderbill'), (111, 747819409392815104, 11, 'P11', 'price 11', 'pm_purorderbill'), (112, 747819409392815104, 12, 'P12', 'price 12', 'sm_salorder'), (113, 747819409392815104, 13, 'ys-cal-018', 'cost price', 'pm_purorderbill');
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (11, 'ORG2', 'org two');
INSERT INTO t_bd_warehousegroup (fid, fnumber, fname, flongnumber, flevel, fparentid) VALUES
 (71, '01', 'wg 01', '01', 1, 0), (72, '01001', 'wg 01001', '01.01001', 2, 71), (73, '011', 'wg 011', '011', 1, 0),
 (74, '012', 'wg 012', '012', 1, 0), (75, '012001', 'wg 012001', '012.012001', 2, 74);
INSERT INTO t_cal_fallprice_setting (fid, fnumber, fname, fprovisionway, fcalorgid, fcostaccountid, fenable) VALUES
 (1501, 'FG1', 'parent group', 'B', 10, 30, '0'), (1502, 'FG2', 'child group', 'B', 11, 30, '0'),
 (1503, 'FW1', 'parent wg', 'C', 10, 30, '0'), (1504, 'FW2', 'child wg', 'C', 11, 30, '0'),
 (1505, 'FW3', 'sibling wgs', 'C', 10, 30, '0'), (1506, 'FW4', 'sibling child wg', 'C', 10, 30, '0'),
 (1507, 'FG3', 'nested one', 'B', 10, 30, '0'), (1508, 'FG4', 'nested two', 'B', 11, 30, '0');
INSERT INTO t_cal_fallprice_settingentry (fentryid, fid, fseq, fmaterialid, fmaterialgroupid, fwarehousegroupid, finvagefrom, finvageto) VALUES
 (1511, 1501, 1, 0, 61, 0, 0, 30), (1521, 1502, 1, 0, 62, 0, 0, 30), (1531, 1503, 1, 0, 0, 71, 0, 30), (1541, 1504, 1, 0, 0, 72, 0, 30),
 (1551, 1505, 1, 0, 0, 71, 0, 30), (1552, 1505, 2, 0, 0, 73, 0, 30), (1561, 1506, 1, 0, 0, 75, 0, 30),
 (1571, 1507, 1, 0, 61, 0, 0, 30), (1572, 1507, 2, 0, 62, 0, 0, 30), (1581, 1508, 1, 0, 61, 0, 0, 30), (1582, 1508, 2, 0, 62, 0, 0, 30);
