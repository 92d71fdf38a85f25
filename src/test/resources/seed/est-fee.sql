-- Cost account 100 (current period 2024-05, by cost element: freight 81 -> sub-element 74), material M1 in warehouse 31.
INSERT INTO t_bos_user (fid, fname) VALUES (1, 'admin');
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (10, 'ORG1', 'Plant 1');
INSERT INTO t_bd_currency (fid, famtprecision) VALUES (97, 2);
INSERT INTO t_bd_exratetable (fid, fname) VALUES (1, 'Rates');
INSERT INTO t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid) VALUES
 (202405, 2024, 5, '2024-05-01', '2024-05-31', 1);
INSERT INTO t_cal_calpolicy (fid, fcalbycostelement, fperiodtypeid, fcurrencyid, fsupporttaxamt) VALUES (1, '1', 1, 97, '0');
INSERT INTO t_cal_costtype (fid, fname) VALUES (60, 'Actual');
INSERT INTO t_cal_costaccount (fid, fname, fcalpolicyid, fcalorgid, fcosttypeid, fenable, fenablestandardcost) VALUES (100, 'Book 1', 1, 10, 60, '1', '0');
INSERT INTO t_cal_sysctrl (fid) VALUES (1);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fisenabled, fcurrentperiodid) VALUES (1, 1, 100, '1', 202405);
INSERT INTO t_cal_calrange (fid, fcostaccountid) VALUES (40, 100);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fstorageorgunitid, fwarehouseid, faccounttype) VALUES (41, 40, 10, 0, 'C');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (51, 'M1', 'Steel');
INSERT INTO t_bd_warehouse (fid, fname, fcreateorgid) VALUES (31, 'Main', 10);
INSERT INTO t_cal_costelement (fid, fname) VALUES (73, 'Fee');
INSERT INTO t_cal_costsubelement (fid, fname, fcostelementid, fisdefaultmaterial) VALUES (72, 'Material', 71, '1'), (74, 'Freight', 73, '0');
INSERT INTO t_bd_expenseitem (fid, fname) VALUES (81, 'Freight'), (82, 'Insurance');
INSERT INTO t_cal_expenseitemelement (fid, fcosttypeid, fexpenseitemid, fcostsubelementid) VALUES (1, 60, 81, 74);
-- Receipts: 201 in May (an earlier estimate 9 put freight 5 and insurance 3 on it), 202 in April.
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbizbillid, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbizdate,
  fbookdate, fperiodid, fcalbilltype) VALUES
 (201, 'CR-201', 301, 100, 10, 10, 97, '2024-05-10', '2024-05-10', 202405, 'IN'),
 (202, 'CR-202', 302, 100, 10, 10, 97, '2024-04-20', '2024-04-20', 202404, 'IN');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fcalentryid, fmaterialid, fownerid, fwarehouseid, fbaseqty, fmaterialcost,
  ffee, factualcost, funitactualcost, faccounttype, fcalrangeid) VALUES
 (2011, 201, 1, 1001, 51, 10, 31, 10, 1000, 8, 1008, 100.8, 'C', 40), (2021, 202, 1, 1002, 51, 10, 31, 5, 500, 0, 500, 100, 'C', 40);
INSERT INTO t_cal_esbilldetailentry (fdetailid, fentryid, fseq, festimatebillid, fsharedetailamt, fsharedetailexitemid) VALUES
 (1, 2011, 1, 9, 5, 81), (2, 2011, 2, 9, 3, 82);
INSERT INTO t_cal_costrecord_detail (fid, fentryid, fcostsubelementid, factualcost) VALUES (1, 2011, 72, 1003), (2, 2011, 74, 5), (3, 2021, 72, 500);
-- Balance of M1: April 500 (record 202), May on 1508 (record 201); each record's part kept in the balance detail.
INSERT INTO t_cal_balance (fid, fperiod, fendperiod, fcostaccountid, fcalorgid, fstorageorgunitid, fownerid, fwarehouseid, fmaterialid,
  fperiodbeginactualcost, fperiodinactualcost, fperiodendqty, fperiodendactualcost) VALUES
 (81, 202404, 202405, 100, 10, 10, 10, 31, 51, 0, 500, 5, 500), (82, 202405, 999999, 100, 10, 10, 10, 31, 51, 500, 1008, 15, 1508);
INSERT INTO t_cal_balance_detail (fid, fbalid, fentryid, factualcost) VALUES (1, 81, 2021, 500), (2, 82, 2011, 1008);
-- Payable estimates: 500 audited (freight 100, insurance 40), 510 not audited.
INSERT INTO t_ap_busbill (fid, fbillstatus, fbizdate, fbookdate) VALUES (500, 'C', '2024-05-15', '2024-05-15'), (510, 'B', '2024-05-15', '2024-05-15');
INSERT INTO t_ap_busbillentry (fentryid, fid, fseq, fisallocate) VALUES (501, 500, 1, '0'), (502, 500, 2, '0');
INSERT INTO t_ap_busbillentry_e (fentryid, fallocatedamt, funallocatedamt) VALUES (501, 0, 100), (502, 0, 40);
-- Fee estimates: 1 spreads freight 60/40 and insurance 40 onto records 201/202; 2 comes from the unaudited 510.
INSERT INTO t_cal_costestimatebill (fid, fbillno, fbillstatus, fstandardcurrencyid, fexratetableid, festimatedate) VALUES
 (1, 'FE-1', 'A', 97, 1, '2024-05-20'), (2, 'FE-2', 'A', 97, 1, '2024-05-20');
INSERT INTO t_cal_costestimateexpense (fentryid, fid, fseq, fasstact, festimateamount, festimatetaxamount) VALUES
 (11, 1, 1, 91, 100, 100), (12, 1, 2, 91, 40, 40);
INSERT INTO t_cal_costestimateresult (fentryid, fid, fseq, fcalentryid, fcostdetailid, fcurrencyid, fpreshareamount1, fpreshareamount2,
  fpresharetaxamount1, fpresharetaxamount2) VALUES
 (21, 1, 1, 1001, 2011, 97, 60, 40, 60, 40), (22, 1, 2, 1002, 2021, 97, 40, 0, 40, 0);
INSERT INTO t_cal_costestimatesubresult (fdetailid, fentryid, fseq, fsharedetailexitemid, fsharedetailamount, fsharedetailamt,
  fsharedetailtaxamount, fsharedetailtaxamt) VALUES
 (31, 21, 1, 81, 60, 60, 60, 60), (32, 21, 2, 82, 40, 40, 40, 40), (33, 22, 1, 81, 40, 40, 40, 40);
INSERT INTO t_bos_bflink (fid, fsbillentity, fsbillid, fsentryid, ftbillentity, ftbillid, ftentryid) VALUES
 (1, 'ap_busbill', 500, 501, 'cal_costestimatebill', 1, 11), (2, 'ap_busbill', 500, 502, 'cal_costestimatebill', 1, 12),
 (3, 'ap_busbill', 510, 511, 'cal_costestimatebill', 2, 13);
