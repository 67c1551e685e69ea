-- Example query: the profit centres' connections to nomination points
select profit_centre_id, nompnt_id, company_id, daytime, end_date from nompnt_pc_conn order by profit_centre_id;
