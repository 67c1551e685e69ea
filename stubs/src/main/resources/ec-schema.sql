-- Stand-in for EC's Oracle database: the tables the sale module reads and writes, and EC's PL/SQL packages that it
-- calls, as H2 schemas with Java aliases (com.ec.db.EcDbPackages). ConnectionFactory runs this on a new database.

create table sales_contract (object_id varchar(32), start_date date);
create table sctr_unit_price (object_id varchar(32), daytime date);

create table contract (object_id varchar(32), start_date date, end_date date);
create table contract_version (object_id varchar(32), daytime date, end_date date, sa_day_calc_id varchar(32),
  sa_mth_calc_id varchar(32), sa_yr_calc_id varchar(32), calc_seq int);
create table dv_contract_group_list (object_id varchar(32), element_id varchar(32), daytime date, end_date date);
create table contract_attribute (object_id varchar(32), attribute_name varchar(32), daytime date, end_date date,
  attribute_string varchar(240));

create table product_price (object_id varchar(32), start_date date, end_date date);
create table product_price_version (object_id varchar(32), daytime date, end_date date, pr_calc_id varchar(32),
  calc_seq int);
create table dv_price_group_list (object_id varchar(32), element_id varchar(32), daytime date, end_date date);

create table tv_calc_sale_cntr_batch_log (run_no int auto_increment primary key, daytime date, end_date date,
  run_date timestamp, calc_collection_id varchar(32), contract_id varchar(32), period varchar(8),
  calc_method varchar(32), exit_status varchar(16));
create table tv_calc_price_batch_log (run_no int auto_increment primary key, daytime date, end_date date,
  run_date timestamp, calc_collection_id varchar(32), price_object_id varchar(32), period varchar(8),
  calc_method varchar(32), exit_status varchar(16));
-- the runs the stand-in calculation engine (CalcAction) was asked for
create table calc_run (jobid varchar(32), contract_id varchar(32), price_object_id varchar(32), startdate varchar(19),
  enddate varchar(19), period varchar(8), batch_run_no int, context varchar(32));

create table ctrl_system_attribute (attribute_type varchar(32), attribute_text varchar(240));
create table alloc_job_log (job_id varchar(32), job_no varchar(32), record_status varchar(1), daytime date,
  calc_collection_id varchar(32), calc_ref_object_id_1 varchar(32), forecast_id varchar(32));
create table calc_collection_element (object_id varchar(32), element_id varchar(32));
create table forecast (object_id varchar(32));
-- a row for each locked month, on its first day
create table locked_month (daytime date);

create table nompnt_pc_conn (profit_centre_id varchar(32), nompnt_id varchar(32), company_id varchar(32),
  daytime date, end_date date);

create table dispatching_row_mapping (bf_class_name varchar(64), object_id varchar(32), uom varchar(16), db_uom varchar(16));
create table sub_daily_dispatching (profit_centre_id varchar(32), stream_id varchar(32), attribute_name varchar(32),
  daytime timestamp, value number);
create table daily_dispatching (class_name varchar(64), profit_centre_id varchar(32), stream_id varchar(32),
  attribute_name varchar(32), daytime date, value number, last_updated_by varchar(32));
create table sub_daily_nomination (contract_id varchar(32), delivery_point_id varchar(32), daytime timestamp,
  nom_qty number);
create table daily_nomination (contract_id varchar(32), delivery_point_id varchar(32), daytime date, nom_qty number,
  last_updated_by varchar(32));

create schema ue_Nompnt_Pc_Conn;
create alias ue_Nompnt_Pc_Conn.connectProfitCentre for "com.ec.db.EcDbPackages.connectProfitCentre";
create alias ue_Nompnt_Pc_Conn.moveProfitCentre for "com.ec.db.EcDbPackages.moveProfitCentre";
create schema ecdp_contract_attribute;
create alias ecdp_contract_attribute.getAttributeString for "com.ec.db.EcDbPackages.getAttributeString";
create alias ecdp_contract_attribute.getAttributeValueAsString for "com.ec.db.EcDbPackages.getAttributeString";
create schema EcBp_Contract_Dispatching;
create alias EcBp_Contract_Dispatching.aggregateSubDaily for "com.ec.db.EcDbPackages.aggregateSubDaily";
create schema EcDp_Contract_Nomination;
create alias EcDp_Contract_Nomination.aggregateSubDailyToDaily for "com.ec.db.EcDbPackages.aggregateSubDailyToDaily";
create schema ecdp_month_lock;
create alias ecdp_month_lock.lockedMonthAffected for "com.ec.db.EcDbPackages.lockedMonthAffected";
-- ecdp_date_time.getCurrentSysdate: a constant that ConnectionFactory renews
create schema ecdp_date_time;
