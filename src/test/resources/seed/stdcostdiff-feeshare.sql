INSERT INTO t_cal_stdcostdiff (fid, fbillno, fbillstatus) VALUES (1, 'SCD-001', 'B');
INSERT INTO t_cal_stdcostdiffentry (fentryid, fid, fseq, fentrystatus) VALUES (11, 1, 1, 'B'), (12, 1, 2, 'B'), (21, 2, 1, 'B'), (22, 2, 2, 'B');
INSERT INTO t_cal_feerecord (fid, fbillno, fwriteofftypeid) VALUES (101, 'FR-1', 1), (102, 'FR-2', 1), (103, 'FR-3', 2);
