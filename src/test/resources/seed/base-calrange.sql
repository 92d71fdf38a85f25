INSERT INTO t_bos_org (fid, fname, forgfunctions, fcalorgid) VALUES (1, 'Cal org', '10', 0), (2, 'Store A', '05', 1), (3, 'Store B', '05', 1), (4, 'Lone cal org', '10', 0);
INSERT INTO t_cal_dividebasis (fid) VALUES (1), (2);
INSERT INTO t_cal_costtype (fid) VALUES (5);
INSERT INTO t_cal_costaccount (fid, fname, fenable, fcalorgid, fdividebasisid, fcosttypeid) VALUES (10, 'Book 1', '1', 1, 1, 5), (11, 'Book 2', '1', 4, 1, 5);
INSERT INTO t_cal_calrange (fid, fnumber, fenable, fcostaccountid, fdividebasisid) VALUES (21, 'CR-1', '0', 10, 1), (22, 'CR-2', '0', 10, 1), (23, 'CR-3', '0', 10, 1), (24, 'CR-4', '0', 10, 2);
INSERT INTO t_cal_calrangeentry (fentryid, fid, fseq, fstorageorgunitid, fwarehouseid, faccounttype) VALUES
 (211, 21, 1, 2, 0, 'A'), (221, 22, 1, 2, 502, 'B'), (222, 22, 2, 3, 0, 'A'), (231, 23, 1, 2, 502, 'A'), (241, 24, 1, 3, 503, 'A');
INSERT INTO t_cal_calcostrecord (fid, fcostaccountid, fstorageorgunitid) VALUES (31, 10, 2), (32, 10, 3), (33, 11, 2);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fwarehouseid) VALUES (311, 31, 1, 501), (312, 31, 2, 502), (321, 32, 1, 503), (331, 33, 1, 501);
INSERT INTO t_cal_costtypeorg (fid, fcostaccountid, fcosttypeid, fcalorgid, fstorageorgunitid, fbizstatus, feffectdate, finvaliddate) VALUES
 (101, 10, 5, 1, 0, '1', '2000-01-01 00:00:00', '2999-12-31 23:59:59');
INSERT INTO t_bos_appparam (fid, fappid, forg, fkey, fvalue) VALUES (1, '/KIUHEXROK3D', 1, 'multifactoryaccount', 'true');
INSERT INTO t_cal_costtypeorgrelation (fid, fupdateids, ftargetcalorgid) VALUES (41, '101', ''), (42, '', '1'), (43, '', '4');
INSERT INTO t_cal_costtypeorgrelationentry (fentryid, fid, fseq, fcostaccountid, fcosttypeid, fcalorgid, fstorageorgunitid, fbizstatus, feffectdate, finvaliddate) VALUES
 (101, 41, 1, 10, 5, 1, 2, '1', '2000-01-01 00:00:00', '2999-12-31 23:59:59'),
 (0, 41, 2, 10, 5, 1, 3, '1', '2000-01-01 00:00:00', '2999-12-31 23:59:59');
