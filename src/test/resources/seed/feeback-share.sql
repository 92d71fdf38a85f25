-- Cost account 100 (current period 2024-05, by cost element: freight 81 -> sub-element 74); write-off types 1 actual, 2 estimated.
INSERT INTO t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid) VALUES
 (202405, 2024, 5, '2024-05-01', '2024-05-31', 1);
INSERT INTO t_cal_calpolicy (fid, fcalbycostelement, fperiodtypeid, fcurrencyid) VALUES (1, '1', 1, 97);
INSERT INTO t_cal_costaccount (fid, fname, fcalpolicyid, fcalorgid, fcosttypeid) VALUES (100, 'Book 1', 1, 10, 60);
INSERT INTO t_cal_sysctrl (fid) VALUES (1);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fisenabled, fcurrentperiodid) VALUES (1, 1, 100, '1', 202405);
INSERT INTO t_bd_expenseitem (fid, fname) VALUES (81, 'Freight');
INSERT INTO t_cal_expenseitemelement (fid, fcosttypeid, fexpenseitemid, fcostsubelementid) VALUES (1, 60, 81, 74);
-- Receipts in May: 201 got freight 30 from record 102 into its fee; 202 (April) got 20 through adjustment bill 601;
-- 204 got an estimated freight 12 from record 104; 203 is what record 101 shared onto.
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbookdate, fperiodid, fcalbilltype) VALUES
 (201, 'CR-201', 100, 10, 10, 97, '2024-05-10', 202405, 'IN'), (202, 'CR-202', 100, 10, 10, 97, '2024-04-20', 202404, 'IN'),
 (203, 'CR-203', 100, 10, 10, 97, '2024-05-10', 202405, 'IN'), (204, 'CR-204', 100, 10, 10, 97, '2024-05-12', 202405, 'IN');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fcalentryid, fbizbillentryid, fmaterialid, fownerid, fwarehouseid, fbaseqty,
  fmaterialcost, ffee, funitfee, ftotalsharefee, factualcost, funitactualcost, fisallocate) VALUES
 (2011, 201, 1, 1001, 3011, 51, 10, 31, 10, 1000, 30, 3, 30, 1030, 103, '1'),
 (2021, 202, 1, 1002, 3021, 51, 10, 31, 5, 500, 0, 0, 20, 500, 100, '1'),
 (2031, 203, 1, 1003, 3031, 51, 10, 31, 1, 100, 0, 0, 0, 100, 100, '1'),
 (2041, 204, 1, 1004, 3041, 52, 10, 31, 4, 400, 12, 3, 0, 412, 103, '1');
INSERT INTO t_cal_sharedetailentry (fdetailid, fentryid, fseq, fcostrecordid, fcostaccountid, fsharercdid, fexpenseitemid, fshareamount,
  frealshareamount) VALUES (1, 2011, 1, 201, 100, 102, 81, 30, 30);
INSERT INTO t_cal_esbilldetailentry (fdetailid, fentryid, fseq, festimatebillid, fsharedetailexitemid, fsharedetailasstact, fsharedetailamt)
 VALUES (11, 2041, 1, 104, 81, 91, 12);
INSERT INTO t_cal_costrecord_detail (fid, fentryid, fcostsubelementid, factualcost, funitactualcost) VALUES
 (1, 2011, 72, 1000, 100), (2, 2011, 74, 30, 3), (4, 2041, 74, 12, 3);
INSERT INTO t_cal_fee_totalsharefee (fid, ffeeshareid, fcostrecordentryid, ftotalfee) VALUES (1, 102, 2021, 20);
INSERT INTO t_cal_costestimaterecord (fid, fcalentryid, fcostdetailid) VALUES (1, 1003, 2031);
INSERT INTO t_cal_costadjustbill (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fcreatetype, ffeeshareflag, fdifftype, fbiztype,
  fbookdate, fperiodid) VALUES (601, 'ADJ-601', 'C', 100, 10, 'G', 102, 'B', 'A', '2024-05-20', 202405);
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fownerid, fwarehouseid, finvbillentryid,
  fadjustamt, fentrystatus) VALUES (6011, 601, 1, 51, 10, 10, 31, 2021, 20, 'C');
-- Balance: M1 May from 500, in 1050 (1000 + fee 30 + adjustment 20); M2 May in 412; each record's part in the balance detail.
INSERT INTO t_cal_balance (fid, fperiod, fendperiod, fcostaccountid, fcalorgid, fstorageorgunitid, fownerid, fwarehouseid, fmaterialid,
  fperiodbeginactualcost, fperiodinactualcost, fperiodendqty, fperiodendactualcost) VALUES
 (82, 202405, 999999, 100, 10, 10, 10, 31, 51, 500, 1050, 15, 1550),
 (83, 202405, 999999, 100, 10, 10, 10, 31, 52, 0, 412, 4, 412);
INSERT INTO t_cal_balance_detail (fid, fbalid, fentryid, factualcost) VALUES (2, 82, 2011, 1030), (3, 83, 2041, 412);
-- Payables: finance bill row 7011 (record 102, 50 allocated); estimate row 8011 (record 104, 12 allocated).
INSERT INTO t_ap_finapbilldetailentry (fentryid, fisallocate) VALUES (7011, '1');
INSERT INTO t_ap_finapbilldetailentry_e (fentryid, fallocatedamt, funallocatedamt) VALUES (7011, 50, 0);
INSERT INTO t_ap_busbillentry (fentryid, fid, fisallocate) VALUES (8011, 801, '1');
INSERT INTO t_ap_busbillentry_e (fentryid, fallocatedamt, funallocatedamt) VALUES (8011, 12, 0);
-- Fee-share records: 101 (main row on payable 7012) is followed by 103 on the estimate of its cost record; 102 actual; 104 estimated.
INSERT INTO t_cal_feerecord (fid, fbillno, fwfnumber, fwriteofftypeid, fsharedate, forgid) VALUES
 (101, 'WF-101', 'WF-101', 1, '2024-05-20', 10), (102, 'WF-102', 'WF-102', 1, '2024-05-20', 10),
 (103, 'WF-103', 'WF-103', 1, '2024-05-21', 10), (104, 'WF-104', 'WF-104', 2, '2024-05-20', 10);
INSERT INTO t_cal_feerecordentry (fentryid, fid, fseq, fismianbill, fbillid, fbillentryid, fcalentryid, fbizbillentryid, fexpenseitemid,
  fshareamount) VALUES
 (1011, 101, 1, '1', 701, 7012, 0, 0, 81, 10), (1012, 101, 2, '0', 203, 2031, 1003, 3031, 81, 10),
 (1021, 102, 1, '1', 701, 7011, 0, 0, 81, 50),
 (1031, 103, 1, '0', 203, 2031, 1003, 3031, 81, 5),
 (1041, 104, 1, '1', 801, 8011, 0, 0, 81, 12);
