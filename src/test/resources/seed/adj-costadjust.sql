-- Cost account 100 (current period 2024-05) with a calculation range: warehouse 32 standard cost, others moving average.
INSERT INTO t_bos_user (fid, fname) VALUES (1, 'admin');
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (10, 'ORG1', 'Plant 1');
INSERT INTO t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid) VALUES
 (202405, 2024, 5, '2024-05-01', '2024-05-31', 1);
INSERT INTO t_bd_invtype (fid, fisforwardamount, fenable) VALUES (99, '1', '1');
INSERT INTO t_cal_calpolicy (fid, fcalbycostelement, fperiodtypeid, fcurrencyid) VALUES (1, '1', 1, 97);
INSERT INTO t_cal_costaccount (fid, fname, fcalpolicyid, fcalorgid) VALUES (100, 'Book 1', 1, 10);
INSERT INTO t_cal_sysctrl (fid) VALUES (1);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fisenabled, fcurrentperiodid) VALUES (1, 1, 100, '1', 202405);
INSERT INTO t_bd_warehouse (fid, fname, fcreateorgid) VALUES (31, 'Main', 10), (32, 'Std', 10), (33, 'Other', 11);
INSERT INTO t_cal_calrange (fid, fcostaccountid) VALUES (40, 100);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fstorageorgunitid, fwarehouseid, faccounttype) VALUES (41, 40, 10, 0, 'A'), (42, 40, 10, 32, 'D');
INSERT INTO t_bd_material (fid, fnumber, fname, fproductlineid, fmaterialcategoryid, fconfigproperties) VALUES
 (51, 'M1', 'Steel', 95, 96, '2'), (52, 'M2', 'Copper', 0, 96, '1');
INSERT INTO t_bd_materialinvinfo (fid, fmasterid, fcreateorgid, fenablelot, fbaseunitid, fnoupdatecalfields) VALUES
 (61, 51, 10, '0', 94, 'lot,adjustamt'), (62, 52, 10, '0', 94, '');
INSERT INTO t_bos_billtype (fid, fnumber) VALUES (98, 'ADJ_IN');
INSERT INTO t_cal_commonsetting (fid, fexfields) VALUES (1, '');
INSERT INTO t_cal_commonset_inbilltype (fpkid, fid, fbasedataid) VALUES (1, 1, 98);
INSERT INTO t_cal_costsubelement (fid, fname, fcostelementid, fisdefaultmaterial) VALUES (72, 'Material', 71, '1'), (74, 'Freight', 73, '0');
-- Balances: M1 runs 2024-04..05 then 2024-06 on; M2 from 2024-04 on.
INSERT INTO t_cal_balance (fid, fperiod, fendperiod, fcostaccountid, fcalorgid, fstorageorgunitid, fownerid, fwarehouseid, fmaterialid,
  fperiodbeginactualcost, fperiodendqty, fperiodendactualcost, fperiodbeginqty, fconfiguredcodeid) VALUES
 (81, 202404, 202406, 100, 10, 10, 10, 31, 51, 0, 10, 1000, 0, 93), (83, 202406, 999999, 100, 10, 10, 10, 31, 51, 1000, 10, 1200, 10, 93),
 (82, 202404, 999999, 100, 10, 10, 10, 31, 52, 0, 5, 500, 0, 0);
INSERT INTO t_cal_bal (fid, fkeycol, fperiod, fbaseqty_bal, factualcost_bal) VALUES (91, '100_40_51_10_31_', 202405, 10, 1000);
-- Bills: 1, 2 hand-made; 3 on the standard-cost warehouse; 4 no entry; 5 zero amount; 6 booked in April;
-- 7 period-end bill; 8, 9 imported.
INSERT INTO t_cal_costadjustbill (fid, fbillno, fbillstatus, fbiztype, fcostaccountid, fcalorgid, fcreatetype, fdifftype, fbookdate,
  fbizdate, fbillcretype, fbilltypeid) VALUES
 (1, 'CA-1', 'A', 'A', 100, 10, 'A', '', '2024-05-10', '2024-05-10', '', 0), (2, 'CA-2', 'B', 'A', 100, 10, 'A', 'B', '2024-05-12', '2024-05-12', '', 0),
 (3, 'CA-3', 'B', 'A', 100, 10, 'A', 'B', '2024-05-12', '2024-05-12', '', 0), (4, 'CA-4', 'A', 'A', 100, 10, 'A', 'B', '2024-05-12', '2024-05-12', '', 0),
 (5, 'CA-5', 'A', 'A', 100, 10, 'A', 'B', '2024-05-12', '2024-05-12', '', 0), (6, 'CA-6', 'B', 'A', 100, 10, 'A', 'B', '2024-04-20', '2024-04-20', '', 0),
 (7, 'CA-7', 'B', 'A', 100, 10, 'D', 'B', '2024-05-31', '2024-05-31', '', 0), (8, 'CA-8', 'A', 'A', 100, 10, 'A', '', '2024-05-12', '2024-05-12', 'import', 98),
 (9, 'CA-9', 'A', 'A', 100, 10, 'A', '', '2024-05-12', '2024-05-12', 'import', 98);
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fownerid, fwarehouseid, fadjustamt, flot,
  fconfiguredcodeid, finvtypeid, fbaseunitid) VALUES
 (11, 1, 1, 51, 10, 10, 31, 100, '', 93, 0, 0), (12, 1, 2, 52, 10, 10, 31, 50, '', 0, 0, 0),
 (21, 2, 1, 51, 10, 10, 31, 30, '', 93, 0, 0), (22, 2, 2, 52, 10, 10, 31, -20, '', 0, 0, 0),
 (31, 3, 1, 52, 10, 10, 32, 40, '', 0, 0, 0), (51, 5, 1, 52, 10, 10, 31, 0, '', 0, 0, 0),
 (71, 7, 1, 52, 10, 10, 31, -600, '', 0, 0, 0), (81, 8, 1, 51, 10, 10, 31, 10, '', 93, 99, 94), (82, 8, 2, 52, 10, 10, 31, 10, '', 0, 99, 94),
 (91, 9, 1, 51, 10, 10, 33, 10, 'L1', 0, 99, 94);
