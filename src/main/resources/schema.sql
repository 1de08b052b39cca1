-- Tables of the where-used listener and the create-and-start trigger, for Apache Derby.
-- Create the database with Derby's ij:  connect 'jdbc:derby:lcadb;create=true'; run 'src/main/resources/schema.sql';

CREATE TABLE portal.GWFPreReqIO (
	ID VARCHAR(64),
	activityUID VARCHAR(128),
	processUID VARCHAR(128),
	objectUUID VARCHAR(128),
	type VARCHAR(128),
	username VARCHAR(128),
	isEvaluated VARCHAR(5),
	description VARCHAR(255),
	datecreated TIMESTAMP,
	Isinput VARCHAR(5),
	Isoutput VARCHAR(5),
	isControlled VARCHAR(5)
);

CREATE TABLE portal.GWFAttachment (
	processUID VARCHAR(128),
	objectUUID VARCHAR(128)
);

CREATE TABLE portal.GWFIOController (
	objectUUID VARCHAR(128),
	processUID VARCHAR(128)
);

CREATE TABLE FMC.AUDIT_TRAIL (
	EVENT INTEGER,
	PROCESS_ID VARCHAR(128)
);

CREATE TABLE FMC.PROCESS_INST (
	NAME VARCHAR(128)
);
