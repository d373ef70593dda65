-- Tables of the help desk, only the columns the code reads or writes. Keys come from sd_id_seq.
CREATE EXTENSION IF NOT EXISTS citext;
CREATE SEQUENCE sd_id_seq START 100000;

CREATE TABLE GlobalConfig (GLOBALCONFIGID bigint PRIMARY KEY, CATEGORY varchar(250), PARAMETER varchar(250), PARAMVALUE text, DESCRIPTION text, HELPDESKID bigint);
CREATE TABLE HelpDeskDetails (ID bigint PRIMARY KEY, NAME varchar(250));
CREATE TABLE SystemLog (SYSTEMLOGID bigint PRIMARY KEY, MODULE varchar(100), CATEGORY varchar(100), MESSAGE text, DETAILS text, SEVERITY int, STATUS int, LOGTIME bigint);

-- Users, logins, accounts and roles
CREATE TABLE AaaUser (USER_ID bigint PRIMARY KEY, FIRST_NAME varchar(250), USER_TYPE varchar(20));
CREATE TABLE AaaLogin (LOGIN_ID bigint PRIMARY KEY, USER_ID bigint, NAME varchar(250), DOMAINNAME varchar(250));
CREATE TABLE AaaAccount (ACCOUNT_ID bigint PRIMARY KEY, LOGIN_ID bigint, SERVICE_NAME varchar(100));
CREATE TABLE AaaRole (ROLE_ID bigint PRIMARY KEY, NAME varchar(100));
CREATE TABLE AaaAuthorizedRole (ACCOUNT_ID bigint, ROLE_ID bigint, PRIMARY KEY (ACCOUNT_ID, ROLE_ID));
CREATE TABLE SiteUsers (USERID bigint, SITEID bigint, PRIMARY KEY (USERID, SITEID));
CREATE TABLE AppIntegration (APPNAME varchar(100) PRIMARY KEY, URL varchar(500));

-- Task engine
CREATE TABLE TaskEngine_Task (TASK_NAME varchar(100) PRIMARY KEY, CLASS_NAME varchar(250));
CREATE TABLE Schedule (SCHEDULE_ID bigint PRIMARY KEY, SCHEDULE_NAME varchar(250), TASK_NAME varchar(100), PERIOD bigint, NEXT_RUN bigint, STATUS varchar(20));
CREATE TABLE Task_Input (INSTANCE_ID bigint PRIMARY KEY, SCHEDULE_ID bigint);

-- Requests and their conversations
CREATE TABLE WorkOrder (WORKORDERID bigint PRIMARY KEY, HELPDESKID bigint);
CREATE TABLE WorkOrderStates (WORKORDERID bigint PRIMARY KEY, EDITORID bigint, EDITING_STATUS int);
CREATE TABLE Notification (NOTIFICATIONID bigint PRIMARY KEY, NOTIFICATIONDATE bigint);
CREATE TABLE NotificationToDesc (NOTIFICATIONID bigint PRIMARY KEY, DESCRIPTION text, ATTACHMENTID bigint);
CREATE TABLE RequestNotification (NOTIFICATIONID bigint PRIMARY KEY, NOTIFICATIONTYPE citext, OLD_CONV_ID bigint);
CREATE TABLE RequestNotificationToDesc (NOTIFICATIONID bigint PRIMARY KEY, DESCRIPTION text NOT NULL, ATTACHMENTID bigint);
CREATE TABLE Notify_WorkOrder (NOTIFICATIONID bigint PRIMARY KEY, WORKORDERID bigint);
CREATE TABLE Conversation (CONVERSATIONID bigint PRIMARY KEY, WORKORDERID bigint, CREATEDTIME bigint);
CREATE TABLE ConversationDescription (CONVERSATIONID bigint PRIMARY KEY, DESCRIPTION text, ATTACHMENTID bigint);
CREATE TABLE ESMSequenceConfig (HELPDESKID bigint, START_SEQUENCE bigint, PRIMARY KEY (HELPDESKID, START_SEQUENCE));

-- PAM integration: where an integrated service's server is, and its API key
CREATE TABLE IntegrationServiceConfig (SERVICEID bigint PRIMARY KEY, SERVICENAME varchar(100), PROTOCOL varchar(10), SERVERNAME varchar(250), PORT int);
CREATE TABLE IntegrationApiKey (SERVICEID bigint PRIMARY KEY, APIKEY varchar(250));
-- Requests from Excel (ImportRequestAction): the request fields of the import
ALTER TABLE WorkOrder ADD COLUMN IF NOT EXISTS TITLE varchar(250), ADD COLUMN IF NOT EXISTS DESCRIPTION text, ADD COLUMN IF NOT EXISTS RESOLUTION text,
 ADD COLUMN IF NOT EXISTS REQUESTERID bigint, ADD COLUMN IF NOT EXISTS CREATEDBYID bigint, ADD COLUMN IF NOT EXISTS CREATEDTIME bigint;
-- The v3 entity layer and changes (entities in v3entities.json). Internal names compare without case.
CREATE COLLATION nocase (provider = icu, locale = 'und-u-ks-level2', deterministic = false);
CREATE TABLE SDPOD_Entity (ID bigint PRIMARY KEY, NAME varchar(100));
CREATE TABLE SiteDefinition (SITEID bigint PRIMARY KEY, NAME varchar(250));
CREATE TABLE SupportGroup (GROUPID bigint PRIMARY KEY, NAME varchar(250), SITEID bigint);
CREATE TABLE SupportGroupTechs (GROUPID bigint, TECHID bigint, PRIMARY KEY (GROUPID, TECHID));
CREATE TABLE StageDefinition (STAGEID bigint PRIMARY KEY, NAME varchar(100));
CREATE TABLE Change_StageDefinition (WFSTAGEID bigint PRIMARY KEY, NAME varchar(100), INTERNALNAME varchar(100) COLLATE nocase, STAGEINDEX int);
CREATE TABLE Change_StatusDefinition (WFSTATUSID bigint PRIMARY KEY, STATUSNAME varchar(100), INTERNALNAME varchar(100) COLLATE nocase, WFSTAGEID bigint, ISDEFAULT boolean DEFAULT false);
CREATE TABLE ChangeRoles (ROLEID bigint PRIMARY KEY, NAME varchar(100), INTERNALNAME varchar(100) COLLATE nocase, USERTYPE varchar(20));
CREATE TABLE ChangeTypeDefinition (CHANGETYPEID bigint PRIMARY KEY, NAME varchar(100), PREAPPROVED boolean DEFAULT false);
CREATE TABLE ChangeRiskDefinition (RISKID bigint PRIMARY KEY, NAME varchar(100));
CREATE TABLE ClosureCode (CLOSURECODEID bigint PRIMARY KEY, NAME varchar(100), MODULEID bigint);
CREATE TABLE ReasonForChange (REASONID bigint PRIMARY KEY, NAME varchar(100));
CREATE TABLE Workflow (WORKFLOWID bigint PRIMARY KEY, WORKFLOWNAME varchar(250), ISDEFAULT boolean DEFAULT false, MODULEID bigint);
CREATE TABLE ChangeTemplate (TEMPLATEID bigint PRIMARY KEY, TEMPLATENAME varchar(250), ISDEFAULT boolean DEFAULT false, WORKFLOWID bigint);
CREATE TABLE ApprovalStatusDefinition (STATUSID bigint PRIMARY KEY, STATUSNAME varchar(100));
CREATE TABLE CAB (CABID bigint PRIMARY KEY, CABNAME varchar(250), DESCRIPTION text);
CREATE TABLE CABMembers (CABID bigint, USERID bigint, PRIMARY KEY (CABID, USERID));
CREATE TABLE ChangeDetails (CHANGEID bigint PRIMARY KEY, TITLE varchar(250), DESCRIPTION text, UAT_DESCRIPTION text, WFSTAGEID bigint, WFSTATUSID bigint,
 CHANGETYPEID bigint, APPROVALSTATUSID bigint, SITEID bigint, OWNERID bigint, MANAGERID bigint, REQUESTERID bigint);
CREATE TABLE ChangeToRoleUsers (CHANGEID bigint, ROLEID bigint, USERID bigint, PRIMARY KEY (CHANGEID, ROLEID, USERID));
CREATE TABLE ChangeStatusComments (COMMENTID bigint PRIMARY KEY, CHANGEID bigint, WFSTAGEID bigint, WFSTATUSID bigint, COMMENTS text);
CREATE TABLE UDFFieldDefinition (UDFID bigint PRIMARY KEY, TABLENAME varchar(100), FIELDNAME varchar(100), COLUMNNAME varchar(100));
-- Zia settings and training: modules' actions, settings, training jobs, their schedules' input, models, training data
CREATE TABLE AI_Module (MODULEID bigint PRIMARY KEY, MODULENAME varchar(100), ACTIONNAME varchar(100), TRAINING_ENABLED boolean DEFAULT false,
 ACTION_ENABLED boolean DEFAULT false, INITIATEDBY bigint, STATUS varchar(50), HELPDESKID bigint);
CREATE TABLE AI_Properties (PROPID bigint PRIMARY KEY, PROPNAME varchar(100), PROPVALUE varchar(500));
CREATE TABLE AI_TrainingJob (ID bigint PRIMARY KEY, NAME varchar(250), MODULEID bigint, ROWSCOUNT bigint);
CREATE TABLE AI_Task_Input (INSTANCE_ID bigint PRIMARY KEY, JOBID bigint, USERID bigint);
CREATE TABLE ZIAModel (ID bigint PRIMARY KEY, MODULEID bigint, MODELID varchar(100), ISACTIVE boolean DEFAULT false, CREATEDBY bigint, CREATEDTIME bigint);
CREATE TABLE AI_TrainingData (ID bigint PRIMARY KEY, ACTIONNAME varchar(100), DATATYPE varchar(20), TEXT text, LABEL varchar(100), HELPDESKID bigint);
ALTER TABLE WorkOrder ADD COLUMN IF NOT EXISTS CATEGORY varchar(100), ADD COLUMN IF NOT EXISTS TEMPLATENAME varchar(100);
