-- Cost account 1 is in period 2024-01; account 2 (record 110, group bill 204) has not finished initialization.
INSERT INTO t_cal_costaccount (fid, fname) VALUES (1, 'CA-1');
INSERT INTO t_bd_period (fid, fbegindate, fenddate) VALUES (202401, '2024-01-01', '2024-01-31');
INSERT INTO t_cal_sysctrl (fid) VALUES (1);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fisenabled, fcurrentperiodid) VALUES (11, 1, 1, 1, '1', 202401);
INSERT INTO t_bos_entityobject (fid, fnumber) VALUES ('im_purinbill', 'im_purinbill');
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus) VALUES (1001, 'PI-1', 'C'), (1004, 'PI-4', 'A'), (1006, 'PI-6', 'C'), (1007, 'PI-7', 'C');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fbizbillid, fcalbillid, fbizentityobjectid, fdischargetype,
  fbookdate, fauditdate, fisfivoucher, fistempvoucher, fisdischargevoucher, fiscostcarryover, fisfeevoucher, ftempvouchernum,
  ffivoucherid, ftempvoucherid, fdischargevoucherid, fcarryovervoucherid, ffeevoucherid, fissplitcreate, fisinitbill) VALUES
  (101, 'PI-1', 1, 1001, 1001, 'im_purinbill', 'B', '2024-01-15', '2024-01-15', '0', '0', '0', '0', '0', '', 0, 0, 0, 0, 0, '0', '0'),
  (102, 'PI-2', 1, 1002, 1002, 'im_purinbill', 'B', '2024-01-16', '2024-01-16', '1', '1', '1', '1', '1', 'GL-2', 5001, 5002, 5003, 5004, 5005, '0', '0'),
  (103, 'PI-2-1', 1, 1002, 1003, 'im_purinbill', 'B', '2024-01-20', '2024-01-20', '0', '1', '0', '0', '0', 'GL-3', 0, 0, 0, 0, 0, '1', '0'),
  (104, 'PI-4', 1, 1004, 1004, 'im_purinbill', 'B', '2024-01-15', '2024-01-15', '0', '0', '0', '0', '0', '', 0, 0, 0, 0, 0, '0', '0'),
  (105, 'PI-5', 1, 1005, 1005, 'im_purinbill', 'B', '2023-12-20', '2023-12-20', '0', '0', '0', '0', '0', '', 0, 0, 0, 0, 0, '0', '0'),
  (106, 'PI-6', 1, 1006, 1006, 'im_purinbill', 'A', '2024-01-15', '2024-01-15', '0', '0', '0', '0', '0', '', 0, 0, 0, 0, 0, '0', '1'),
  (107, 'PI-7', 1, 1007, 1007, 'im_purinbill', 'A', '2024-01-15', '2024-01-10', '0', '0', '0', '0', '0', '', 0, 0, 0, 0, 0, '0', '0'),
  (108, 'PI-7-B', 1, 1007, 1007, 'im_purinbill', 'A', '2024-01-15', '2024-01-12', '0', '0', '0', '0', '0', '', 0, 0, 0, 0, 0, '1', '0'),
  (109, 'PI-9', 1, 1009, 1009, 'im_purinbill', 'C', '2024-01-15', '2024-01-15', '0', '0', '0', '0', '0', '', 0, 0, 0, 0, 0, '0', '0'),
  (110, 'PI-10', 2, 1010, 1010, 'im_purinbill', 'B', '2024-01-15', '2024-01-15', '0', '0', '0', '0', '0', '', 0, 0, 0, 0, 0, '0', '0'),
  (111, 'PI-11', 1, 1011, 1011, 'im_purinbill', 'B', '2024-01-15', '2024-01-15', '1', '0', '0', '0', '0', '', 5011, 0, 0, 0, 0, '0', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fancestorbillid) VALUES (1031, 103, 1, 102);
INSERT INTO t_gl_voucher (fid, fbillno, fperiodid) VALUES (5001, 'GL-1', 202401), (5002, 'GL-2', 202401), (5011, 'GL-11', 202401);
-- 5009 is gone from the general ledger; 5011 came from the payables (vouchersource C).
INSERT INTO t_cal_voucher (fid, fvoucherid, fcostrecordid, fperiodid, fvouchertype, fvouchersource, fcostaccountid) VALUES
  (1, 5001, 102, 202401, 'A', 'A', 1), (2, 5009, 102, 202401, 'A', 'A', 1), (3, 5011, 111, 202401, 'A', 'C', 1);
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (1, 'ORG-1', 'Org 1');
INSERT INTO t_cal_groupdiffbill (fid, fbillno, fcalorgid, fcreatetype, fcostaccountid) VALUES
  (201, 'GD-1', 1, 'A', 1), (202, 'GD-2', 1, '', 1), (203, 'GD-3', 1, 'E', 1), (204, 'GD-4', 1, 'A', 2);
