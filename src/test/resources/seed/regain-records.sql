-- Cost account 100 (standard cost, current period 2024-05): general cost type 7 (material 51), cost type 6 of storage org 10 (material 52).
INSERT INTO t_bos_user (fid, fname) VALUES (1, 'admin');
INSERT INTO t_bd_currency (fid, famtprecision) VALUES (97, 2);
INSERT INTO t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid) VALUES
 (202405, 2024, 5, '2024-05-01', '2024-05-31', 1);
INSERT INTO t_cal_calpolicy (fid, fcurrencyid, fperiodtypeid) VALUES (1, 97, 1);
INSERT INTO t_cal_costaccount (fid, fname, fcalpolicyid, fcalorgid) VALUES (100, 'Book', 1, 10);
INSERT INTO t_cal_sysctrl (fid) VALUES (1);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fisenabled, fcurrentperiodid) VALUES (1, 1, 100, '1', 202405);
INSERT INTO t_cal_calrange (fid, fcostaccountid) VALUES (40, 100);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fstorageorgunitid, fwarehouseid, faccounttype) VALUES (41, 40, 10, 0, 'D');
INSERT INTO t_bd_material (fid, fname) VALUES (52, 'Copper');
INSERT INTO t_cal_costsubelement (fid, fname, fcostelementid) VALUES (74, 'Freight', 73);
INSERT INTO t_cal_costtypeorg (fid, fcostaccountid, fstorageorgunitid, fcosttypeid, feffectdate, finvaliddate, fbizstatus) VALUES
 (8, 100, 0, 7, '2024-01-01', '2099-01-01', '1'), (9, 100, 10, 6, '2024-01-01', '2099-01-01', '1');
INSERT INTO t_cad_matcostinfo (fid, fcosttypeid, fmaterialid, feffectdate, fexpdate) VALUES
 (81, 7, 51, '2024-01-01', '2099-01-01'), (82, 6, 52, '2024-01-01', '2099-01-01');
INSERT INTO t_cad_matcostinfoentry (fentryid, fid, felementid, fsubelementid, fstandardcost) VALUES
 (811, 81, 71, 72, 10), (812, 81, 73, 74, 2.345), (821, 82, 71, 72, 5);
-- Bill entities (keyed by their number); the common setting names the outsourcing receipt.
INSERT INTO t_bos_entityobject (fid, fnumber) VALUES ('im_ominbill', 'im_ominbill');
INSERT INTO t_cal_commonsetting (fid) VALUES (1);
INSERT INTO t_cal_commonset_ominbiztype (fpkid, fid, fbasedataid) VALUES (1, 1, 'im_ominbill');
-- Records: 201 purchase receipt (wrong standard), 202 other receipt (standard = actual), 203 audited after the range,
-- 204 outsourcing receipt (standard = actual).
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fcalorgid, fstorageorgunitid, fbizentityobjectid, fbizbillid,
  fauditdate, fbookdate, fcalbilltype, fissplitcreate, flocalcurrencyid) VALUES
 (201, 'PR-1', 100, 10, 10, 'im_purinbill', 901, '2024-05-10', '2024-05-10', 'IN', '0', 97),
 (202, 'OI-1', 100, 10, 10, 'im_otherinbill', 902, '2024-05-11', '2024-05-11', 'IN', '0', 97),
 (203, 'PR-2', 100, 10, 10, 'im_purinbill', 903, '2024-06-01', '2024-06-01', 'IN', '0', 97),
 (204, 'OM-1', 100, 10, 10, 'im_ominbill', 904, '2024-05-12', '2024-05-12', 'IN', '0', 97);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fownerid, fbaseqty, faccounttype, funitstandardcost,
  fstandardcost, funitactualcost, factualcost) VALUES
 (2011, 201, 1, 51, 10, 3, 'D', 33, 99, 13.3333, 40), (2021, 202, 1, 52, 10, 4, 'D', 2, 8, 2, 8),
 (2031, 203, 1, 51, 10, 3, 'D', 33, 99, 13.3333, 40), (2041, 204, 1, 51, 10, 2, 'D', 12, 24, 12, 24);
INSERT INTO t_cal_costrecord_detail (fid, fentryid, fcostelementid, fcostsubelementid, funitstandardcost, fstandardcost,
  funitactualcost, factualcost) VALUES
 (1, 2011, 71, 72, 1, 3, 10, 30), (2, 2011, 73, 74, 32, 96, 3.3333, 10), (3, 2021, 71, 72, 2, 8, 2, 8),
 (4, 2031, 71, 72, 1, 3, 10, 30), (5, 2041, 71, 72, 12, 24, 12, 24);
-- The audited bill-sync difference bill of record 201.
INSERT INTO t_cal_costadjustbill (fid, fbillno, fbillstatus, fbiztype, fcostaccountid, fcalorgid, fcreatetype, fdifftype,
  fbookdate, fbizdate, fperiodid) VALUES (301, 'ADJ-OLD', 'C', 'A', 100, 10, 'E', 'B', '2024-05-10', '2024-05-10', 202405);
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fownerid, fadjustamt, faccounttype,
  finvbillid, finvbillentryid, finvbizentityobject) VALUES (3011, 301, 1, 51, 10, 10, -59, 'D', 201, 2011, 'cal_costrecord');
-- Form 1: the whole of May; form 2: bills OI-1 and PR-1 of other receipts, material 52.
INSERT INTO t_cal_standardcostregain (fid, fcostaccountid, fbillnos, fbizentityobjectid, fstartdate, fenddate) VALUES
 (1, 100, '', '', '2024-05-01', '2024-06-01'), (2, 100, 'PR-1' || CHAR(10) || 'OI-1;', 'im_otherinbill', '2024-05-01', '2024-06-01');
INSERT INTO t_cal_standardcostregain_mat (fpkid, fid, fbasedataid) VALUES (1, 2, 52);
