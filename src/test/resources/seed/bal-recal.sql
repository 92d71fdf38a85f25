-- Cost account 100 (current period 2024-05; 101 not initialised), materials M1, M2; period ids are yyyymm.
INSERT INTO t_bd_period (fid, fperiodyear, fperiodnumber) VALUES (202404, 2024, 4), (202405, 2024, 5);
INSERT INTO t_cal_costaccount (fid, fname) VALUES (100, 'Book 1'), (101, 'Book 2');
INSERT INTO t_cal_sysctrl (fid) VALUES (1);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fisenabled, fcurrentperiodid) VALUES (1, 1, 100, '1', 202405);
INSERT INTO t_bd_material (fid, fnumber) VALUES (52, 'M2');
INSERT INTO t_cal_commonsetting (fid, fnotupdbalbiztype) VALUES (1, 'X');
-- Cost records: 1-4 audited; 5 not audited; 6 of a business type that does not update the balance.
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fperiodid, fbillstatus, fcalbilltype, fbiztype,
  fisinitbill, fissplitcreate) VALUES
 (1, 100, 10, 10, 202404, 'C', 'IN', 'P', '0', '0'), (2, 100, 10, 10, 202404, 'C', 'OUT', 'S', '0', '0'),
 (3, 100, 10, 10, 202405, 'C', 'IN', 'P', '0', '0'), (4, 100, 10, 10, 202405, 'C', 'OUT', 'S', '0', '0'),
 (5, 100, 10, 10, 202405, 'B', 'OUT', 'S', '0', '0'), (6, 100, 10, 10, 202405, 'C', 'IN', 'X', '0', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fownerid, fwarehouseid, fbaseqty, factualcost) VALUES
 (11, 1, 51, 10, 31, 10, 1000), (12, 1, 52, 10, 31, 5, 500), (21, 2, 51, 10, 31, 4, 400),
 (31, 3, 51, 10, 31, 6, 660), (32, 3, 52, 10, 31, 2, 200), (41, 4, 52, 10, 31, 3, 300),
 (51, 5, 51, 10, 31, 1, 100), (61, 6, 51, 10, 31, 1, 100);
INSERT INTO t_cal_costrecord_detail (fid, fentryid) VALUES (91, 11);
INSERT INTO t_cal_balance_snapshoot (fid, fmainid) VALUES (92, 91);
-- An audited adjustment of M1's receipts in 2024-05.
INSERT INTO t_cal_costadjustbill (fid, fbillno, fbillstatus, fbiztype, fcostaccountid, fcalorgid, fperiodid) VALUES
 (7, 'CA-7', 'C', 'A', 100, 10, 202405);
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fmaterialid, fstorageorgunitid, fownerid, fwarehouseid, fadjustamt) VALUES
 (71, 7, 51, 10, 10, 31, 50);
-- A wrong balance row of M1 and its detail.
INSERT INTO t_cal_balance (fid, fperiod, fendperiod, fcostaccountid, fcalorgid, fstorageorgunitid, fownerid, fwarehouseid, fmaterialid,
  fperiodendqty, fperiodendactualcost) VALUES (81, 202404, 999999, 100, 10, 10, 10, 31, 51, 999, 999);
INSERT INTO t_cal_balance_detail (fid, fbalid) VALUES (82, 81);
-- Recalculation forms from 2024-04: 1 all; 2 "material to" without "material from"; 3 concurrent; 4 material from M2;
-- 5 no period; 6 account not initialised; 7 all, from 2024-05.
INSERT INTO t_cal_balancerecal (fid, fperiodid, fmaterialtoid, faccountnum, fisconcurrency) VALUES
 (1, 202404, 0, 1, '0'), (2, 202404, 52, 1, '0'), (3, 202404, 0, 1, '1'), (4, 202404, 0, 1, '0'), (5, 0, 0, 1, '0'),
 (6, 202404, 0, 1, '0'), (7, 202405, 0, 1, '0');
INSERT INTO t_cal_balancerecal_acct (fpkid, fid, fbasedataid) VALUES (1, 1, 100), (3, 3, 100), (4, 4, 100),
 (5, 5, 100), (6, 6, 101), (7, 7, 100);
INSERT INTO t_cal_balancerecal_mat (fpkid, fid, fbasedataid) VALUES (1, 4, 52);
