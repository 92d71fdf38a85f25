-- Standard cost difference bills: a cost account whose current period is 2024-02, one storage org and
-- a range holding it (standard cost; warehouse 21: moving average), cost elements, import settings.
INSERT INTO t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid) VALUES
  (102, 2024, 2, '2024-02-01', '2024-02-29', 1);
INSERT INTO t_cal_calpolicy (fid, fcurrencyid, fcalbycostelement, fperiodtypeid) VALUES (1, 7, '1', 1);
INSERT INTO t_cal_costaccount (fid, fname, fcalpolicyid) VALUES (1, 'Main book', 1);
INSERT INTO t_cal_sysctrl (fid) VALUES (1);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fisenabled, fcurrentperiodid) VALUES (1, 1, 1, '1', 102);
INSERT INTO t_bos_org (fid, fname) VALUES (10, 'Plant 1');
INSERT INTO t_bos_user (fid, fname) VALUES (1, 'admin');
INSERT INTO t_bd_material (fid, fname, fmaterialcategoryid) VALUES (30, 'Steel', 40), (31, 'Copper', 40);
INSERT INTO t_bd_materialinvinfo (fid, fmasterid, fcreateorgid, fbaseunitid, fnoupdatecalfields) VALUES
  (50, 30, 10, 95, 'adjustamt,nosuchfield');
INSERT INTO t_bos_billtype (fid, fnumber) VALUES (80, 'STD-IN');
INSERT INTO t_cal_commonsetting (fid) VALUES (1);
INSERT INTO t_cal_commonset_inbilltype (fpkid, fid, fbasedataid) VALUES (1, 1, 80);
INSERT INTO t_cal_calrange (fid, fcostaccountid) VALUES (60, 1);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fstorageorgunitid, fwarehouseid, faccounttype) VALUES
  (61, 60, 10, 0, 'D'), (62, 60, 10, 21, 'A');
INSERT INTO t_cal_costelement (fid) VALUES (70);
INSERT INTO t_cal_costsubelement (fid, fcostelementid) VALUES (71, 70), (72, 70);
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1, 'isgroupdiffbill', 'true');
INSERT INTO t_cal_stdcostdiff (fid, fbillno, fbillstatus, fbiztype, fcostaccountid, fcalorgid, fcreatetype, fbizdate, fbookdate) VALUES
  (1, 'SCD-1', 'B', 'A', 1, 10, 'A', '2024-02-10 09:30:00', '2024-02-10 09:30:00'),
  (2, 'SCD-2', 'B', 'A', 1, 10, 'A', '2024-02-12', '2024-02-12'),
  (3, 'SCD-3', 'A', 'A', 1, 10, 'A', '2024-02-12', '2024-02-12'),
  (4, 'SCD-4', 'B', 'A', 1, 10, 'A', '2024-01-20', '2024-01-20');
INSERT INTO t_cal_calcostrecord (fid, fbookdate, fauditdate, fbiztype) VALUES (500, '2024-02-03', '2024-02-04', 'B1');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fqueuetype) VALUES (501, 500, '7');
INSERT INTO t_cal_stdcostdiffentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fwarehouseid, finvbillnum) VALUES
  (11, 1, 1, 30, 10, 20, ''), (12, 1, 2, 31, 10, 20, ''), (21, 2, 1, 30, 10, 20, ''), (22, 2, 2, 31, 10, 21, 'PUR-1');
UPDATE t_cal_stdcostdiffentry SET finvbizentityobject = 'cal_costrecord', finvbillid = 500, finvbillentryid = 501 WHERE fentryid = 22;
INSERT INTO t_cal_stdcostdiffsubentry (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fddiff_g, fddiff_h, fsub_adjustamt) VALUES
  (111, 11, 1, 70, 71, 10, 0, 10), (112, 11, 2, 70, 72, 3, 2, 5), (121, 12, 1, 70, 71, 7, 0, 7),
  (211, 21, 1, 70, 71, -4, 0, -4), (221, 22, 1, 70, 72, 0, 2, 2);
