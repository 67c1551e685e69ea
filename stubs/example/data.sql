-- Example data: profit centre PC0 is connected to nomination point NP0 since 2024-01-01
insert into nompnt_pc_conn (profit_centre_id, nompnt_id, company_id, daytime) values ('PC0', 'NP0', 'CO1', date '2024-01-01');
