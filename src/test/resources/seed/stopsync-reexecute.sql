INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'purchase in'), ('im_saloutbill', 'im_saloutbill', 'sale out');
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (10, 'ORG1', 'org one');
INSERT INTO t_im_purinbill (fid, fbillno) VALUES (1001, 'PI-1');
INSERT INTO t_im_saloutbill (fid, fbillno) VALUES (2001, 'SO-1');
INSERT INTO t_cal_businesslog (fid, fbizentityobjectid, fbizbillid, fbizbillnumber, factionname, fsuccess, fcalorgid) VALUES
 (501, 'im_purinbill', 1001, 'PI-1', 'audit', '0', 10), (502, 'im_saloutbill', 2001, 'SO-1', 'submit', '0', 10), (503, 'im_purinbill', 1999, 'PI-9', 'audit', '0', 10);
INSERT INTO t_cal_syncbizbillrecord (fid, fbizentityobjectid, fbizbillid, fbizbillnumber, factionname, fsuccess, fcalorgid) VALUES
 (601, 'im_saloutbill', 2001, 'SO-1', 'submit', '0', 10);
INSERT INTO t_cal_stopsyncsetting (fid, fstoptype, fcalorgid, fisfinish) VALUES (701, 'inv', 10, '0'), (702, 'inv', 10, '1'), (703, 'cal', 10, '0');
INSERT INTO t_cal_costupdateapplybill (fid, fbillno, fbillstatus, fcalorgid) VALUES (801, 'CUA-1', 'B', 10);
INSERT INTO t_scm_param (fid, fnumber, fvalue) VALUES (1, 'INV0005', '0');
INSERT INTO t_bd_period (fid, fbegindate) VALUES (40, '2024-01-01'), (41, '2024-02-01');
INSERT INTO t_cal_costaccount (fid) VALUES (30);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fbizentityobjectid, fbookdate, fdischargetype, fistempvoucher, fisvoucher) VALUES
 (901, 'CR-1', 30, 'im_purinbill', '2024-01-10', 'A', '0', '0'), (902, 'CR-2', 30, 'im_purinbill', '2024-02-10', 'A', '0', '0'),
 (903, 'CR-3', 30, 'im_purinbill', '2023-12-20', 'A', '0', '0'), (904, 'CR-4', 31, 'im_purinbill', '2024-01-10', 'A', '0', '0');
INSERT INTO t_cal_changeestimate (fid, fcostaccountid, fperiodid, fstarttime, fendtime, fnowchargetype) VALUES
 (1101, 30, 40, '2023-12-01', '2024-02-28', 'B'), (1102, 30, 41, '2023-12-01', '2024-01-31', 'B');
INSERT INTO t_cal_changeestimate_obj (fpkid, fid, fbasedataid) VALUES (1, 1101, 'im_purinbill');
INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('ap_verifyrecord', 'ap_verifyrecord', 'purchase write-off');
INSERT INTO t_ap_verifyrecord (fid, fbillid) VALUES (3001, 1001), (3002, 1888);
INSERT INTO t_cal_businesslog (fid, fbizentityobjectid, fbizbillid, factionname, fsuccess) VALUES (504, 'ap_verifyrecord', 3001, 'purwriteoff', '0'), (505, 'ap_verifyrecord', 3002, 'purwriteoff', '0');
