INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (10, 'CO', 'Cal org'), (11, 'SO', 'Store org');
INSERT INTO t_bos_user (fid, fname) VALUES (1, 'admin');
INSERT INTO t_bd_currency (fid, famtprecision, fpriceprecision) VALUES (1, 2, 4);
INSERT INTO t_cal_calpolicy (fid, fcurrencyid, fcalbycostelement) VALUES (1, 1, '0');
INSERT INTO t_cal_costaccount (fid, fname, fcalpolicyid, fcosttypeid, fcalorgid, fenablestandardcost) VALUES (100, 'Book A', 1, 1, 10, '0');
INSERT INTO t_bd_period (fid, fbegindate) VALUES (501, '2024-01-01');
INSERT INTO t_cal_sysctrl (fid) VALUES (1);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid) VALUES (1, 1, 100, 501);
INSERT INTO t_bd_measureunits (fid, fname) VALUES (1, 'pcs');
INSERT INTO t_bd_material (fid, fname, fbaseunitid) VALUES (1001, 'Bolt', 1), (1002, 'Gear', 1);
INSERT INTO t_bd_materialinvinfo (fid, fmasterid, fcreateorgid, fenablelot, fstatus, fenable) VALUES (1, 1001, 11, '0', 'C', '1'), (2, 1002, 11, '0', 'C', '1');
INSERT INTO t_bd_warehouse (fid, fname, fcreateorgid) VALUES (301, 'WH1', 11), (302, 'WH2', 11), (399, 'Other', 10);
INSERT INTO t_bd_invtype (fid, fisforwardamount) VALUES (1, '1');
INSERT INTO t_cal_calrange (fid, fcostaccountid) VALUES (401, 100);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fstorageorgunitid, fwarehouseid, faccounttype) VALUES (4011, 401, 11, 0, 'B'), (4012, 401, 11, 302, 'D');
INSERT INTO t_cal_costsubelement (fid, fname, fcostelementid, fisdefaultmaterial) VALUES (11, 'Material', 1, '1'), (21, 'Labour', 2, '0');
INSERT INTO t_cal_costtypeorg (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fcosttypeid, feffectdate, finvaliddate, fbizstatus) VALUES (1, 100, 10, 11, 1, '2000-01-01', '2100-01-01', '1');
INSERT INTO t_cad_matcostinfo (fid, fcosttypeid, fmaterialid, feffectdate, fexpdate) VALUES (1, 1, 1002, '2000-01-01', '2100-01-01');
INSERT INTO t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardcost) VALUES (1, 1, 1, 1, 11, 6), (2, 1, 2, 2, 21, 4);
INSERT INTO t_cal_initbill (fid, fbillno, fbillstatus, fbillcretype, fcostaccountid, fcalorgid, fbizdate, fbookdate) VALUES
 (1, 'IB-1', 'A', 'import', 100, 10, '2023-12-31', '2023-12-31'), (2, 'IB-2', 'A', 'import', 100, 10, '2023-12-31', '2023-12-31');
INSERT INTO t_cal_initbillentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fwarehouseid, finvtypeid, fbaseqty, fprice, famount) VALUES
 (11, 1, 1, 1001, 11, 301, 1, 10, 5, 0), (12, 1, 2, 1002, 11, 302, 1, 3, 0, 0),
 (21, 2, 1, 1001, 11, 301, 1, 4, 2.5, 12);
UPDATE t_cal_initbill SET fbizbillid = 900 WHERE fid = 1;
UPDATE t_cal_initbillentry SET fbizbillentryid = 9001 WHERE fentryid = 11;
INSERT INTO t_im_initbill (fid, fcurrencyid) VALUES (900, 1);
INSERT INTO t_im_initbillentry (fentryid, fid, fispresent, famount) VALUES (9001, 900, '0', 55);
INSERT INTO t_bd_material (fid, fname, fbaseunitid) VALUES (1003, 'Nut', 1);
INSERT INTO t_bd_materialinvinfo (fid, fmasterid, fcreateorgid, fenablelot, fstatus, fenable) VALUES (3, 1003, 11, '1', 'C', '1');
INSERT INTO t_cal_initbill (fid, fbillno, fbillstatus, fbillcretype, fcostaccountid, fcalorgid, fbizdate, fbookdate, flocalcurrencyid, fperiodid) VALUES
 (3, 'IB-3', 'A', '', 100, 10, '2023-12-31', '2023-12-31', 1, 501);
INSERT INTO t_cal_initbillentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fwarehouseid, finvtypeid, fbaseqty, fprice, famount, faccounttype, fcalrangeid) VALUES
 (31, 3, 1, 1003, 11, 301, 1, 1, 7, 7, 'B', 401);
INSERT INTO t_cal_calpolicy (fid, fcurrencyid, fcalbycostelement) VALUES (2, 1, '1');
INSERT INTO t_cal_costaccount (fid, fname, fcalpolicyid, fcosttypeid, fcalorgid, fenablestandardcost) VALUES (200, 'Book B', 2, 1, 10, '0');
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid) VALUES (2, 1, 200, 501);
INSERT INTO t_cal_calrange (fid, fcostaccountid) VALUES (402, 200);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fstorageorgunitid, fwarehouseid, faccounttype) VALUES (4021, 402, 11, 0, 'B'), (4022, 402, 11, 302, 'D');
INSERT INTO t_cal_costtypeorg (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fcosttypeid, feffectdate, finvaliddate, fbizstatus) VALUES (2, 200, 10, 11, 1, '2000-01-01', '2100-01-01', '1');
INSERT INTO t_cal_initbill (fid, fbillno, fbillstatus, fbillcretype, fcostaccountid, fcalorgid, fbizdate, fbookdate) VALUES
 (6, 'IB-6', 'A', 'import', 200, 10, '2023-12-31', '2023-12-31');
INSERT INTO t_cal_initbillentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fwarehouseid, finvtypeid, fbaseqty, fcreatetype) VALUES
 (61, 6, 1, 1001, 11, 301, 1, 10, ''), (62, 6, 2, 1002, 11, 302, 1, 2, 'A');
INSERT INTO t_cal_initbillsubentry (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fsub_price, fsub_amount, fsub_costdiff) VALUES
 (611, 61, 1, 1, 11, 5, 0, 0), (612, 61, 2, 2, 21, 0, 8, 0), (621, 62, 1, 2, 21, 0, 0, 3);
INSERT INTO t_cal_initbill (fid, fbillno, fbillstatus, fbillcretype, fcostaccountid, fcalorgid, fbizdate, fbookdate) VALUES
 (7, 'IB-7', 'A', 'import', 100, 10, '2023-12-31', '2023-12-31'), (8, 'IB-8', 'A', 'import', 100, 10, '2023-12-31', '2023-12-31');
INSERT INTO t_cal_initbillentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fwarehouseid, finvtypeid, fyearinqty, fyearincost) VALUES
 (71, 7, 1, 1001, 11, 301, 1, 5, -50), (81, 8, 1, 1001, 11, 301, 1, 0, 100);
INSERT INTO t_cal_initbill (fid, fbillno, fbillstatus, fcalorgid, fbizdate, fbookdate, flocalcurrencyid) VALUES (9, 'IB-9', 'A', 10, '2023-12-31', '2023-12-31', 1);
INSERT INTO t_cal_initbillentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fwarehouseid, fbaseqty, fprice, famount) VALUES (91, 9, 1, 1001, 11, 301, 1, 5, 5);
INSERT INTO t_cal_initbill (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fbookdate, flocalcurrencyid) VALUES (10, 'IB-10', 'A', 200, 10, '2023-12-31', 1);
INSERT INTO t_cal_initbillentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fwarehouseid, fbaseqty, fprice, famount) VALUES (101, 10, 1, 1001, 11, 301, 1, 5, 5);
INSERT INTO t_cal_initbill (fid, fbillno, fbillstatus, fbillcretype, fcostaccountid, fcalorgid, fbizdate, fbookdate) VALUES (5, 'IB-5', 'A', 'import', 100, 10, '2023-12-31', '2023-12-31');
INSERT INTO t_cal_initbillentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fwarehouseid, finvtypeid, fbaseqty, fprice, famount, fcostdiff) VALUES
 (51, 5, 1, 1001, 11, 399, 1, 2, 0, 10, 1), (52, 5, 2, 1001, 11, 301, 1, 1, 1.23456, 0, 0);
