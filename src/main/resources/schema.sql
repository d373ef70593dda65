-- Tables of the help desk, only the columns the code reads or writes. Keys come from sd_id_seq.
CREATE EXTENSION IF NOT EXISTS citext;
CREATE SEQUENCE sd_id_seq START 100000;

CREATE TABLE GlobalConfig (GLOBALCONFIGID bigint PRIMARY KEY, CATEGORY varchar(250), PARAMETER varchar(250), PARAMVALUE text, DESCRIPTION text, HELPDESKID bigint);
CREATE TABLE HelpDeskDetails (ID bigint PRIMARY KEY, NAME varchar(250));
CREATE TABLE SystemLog (SYSTEMLOGID bigint PRIMARY KEY, MODULE varchar(100), CATEGORY varchar(100), MESSAGE text, DETAILS text, SEVERITY int, STATUS int, LOGTIME bigint, USERID bigint);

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
CREATE TABLE WorkOrder (WORKORDERID bigint PRIMARY KEY, HELPDESKID bigint, TITLE text, DESCRIPTION text, RESOLUTION text, REQUESTERID bigint,
 CREATEDBYID bigint, CREATEDTIME bigint, ISARCHIVED boolean DEFAULT false, ISTRASHED boolean DEFAULT false, CATEGORY varchar(100),
 TEMPLATENAME varchar(100));
CREATE TABLE WorkOrderStates (WORKORDERID bigint PRIMARY KEY, EDITORID bigint, EDITING_STATUS int, STATUSID bigint);
CREATE TABLE Notification (NOTIFICATIONID bigint PRIMARY KEY, NOTIFICATIONDATE bigint);
CREATE TABLE NotificationToDesc (NOTIFICATIONID bigint PRIMARY KEY REFERENCES Notification ON DELETE CASCADE, DESCRIPTION text, ATTACHMENTID bigint);
CREATE TABLE RequestNotification (NOTIFICATIONID bigint PRIMARY KEY, NOTIFICATIONTYPE citext, OLD_CONV_ID bigint);
CREATE TABLE RequestNotificationToDesc (NOTIFICATIONID bigint PRIMARY KEY, DESCRIPTION text NOT NULL, ATTACHMENTID bigint);
CREATE TABLE Notify_WorkOrder (NOTIFICATIONID bigint PRIMARY KEY, WORKORDERID bigint);
CREATE TABLE Conversation (CONVERSATIONID bigint PRIMARY KEY, WORKORDERID bigint, CREATEDTIME bigint);
CREATE TABLE ConversationDescription (CONVERSATIONID bigint PRIMARY KEY REFERENCES Conversation ON DELETE CASCADE, DESCRIPTION text, ATTACHMENTID bigint);
CREATE TABLE ESMSequenceConfig (HELPDESKID bigint, START_SEQUENCE bigint, PRIMARY KEY (HELPDESKID, START_SEQUENCE));

-- PAM integration: where an integrated service's server is, and its API key
CREATE TABLE IntegrationServiceConfig (SERVICEID bigint PRIMARY KEY, SERVICENAME varchar(100), PROTOCOL varchar(10), SERVERNAME varchar(250), PORT int);
CREATE TABLE IntegrationApiKey (SERVICEID bigint PRIMARY KEY, APIKEY varchar(250));
-- Requests from Excel (ImportRequestAction): the request fields of the import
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
-- Reminder and notification tasks: users' mail addresses, approvals of every module and their
-- reminder history, tasks and their reminder schedules, notification templates
CREATE TABLE AaaContactInfo (USER_ID bigint PRIMARY KEY, EMAILID varchar(250));
CREATE TABLE ApprovalDetails (APPROVALID bigint PRIMARY KEY, MODULE varchar(50), ENTITYID bigint, APPROVERID bigint, STATUS varchar(50), REMINDERCOUNT int NOT NULL DEFAULT 0, HELPDESKID bigint);
CREATE TABLE ApprovalHistory (HISTORYID bigint PRIMARY KEY, MODULE varchar(50), ENTITYID bigint, DESCRIPTION text, HISTORYTIME bigint);
CREATE TABLE TaskTable (TASKID bigint PRIMARY KEY, HELPDESKID bigint, TITLE varchar(250), DESCRIPTION text, USERID bigint, TASKSTATUS varchar(50), SCHEDULEDSTARTTIME bigint, REMINDBEFORE bigint, ISTRASHED boolean NOT NULL DEFAULT false);
CREATE TABLE ReminderToScheduleMapping (TASKID bigint, SCHEDULE_ID bigint PRIMARY KEY);
CREATE TABLE TaskScheduleReminder (TASKID bigint, INSTANCE_ID bigint PRIMARY KEY);
CREATE TABLE NotificationContent (NOTIFICATIONCONTENTID bigint PRIMARY KEY, NOTIFICATIONTYPE varchar(250), SUBJECT text, CONTENT text, DESCRIPTION text, ISENABLED boolean NOT NULL DEFAULT true);
-- List views, solutions and attachments
CREATE TABLE StatusDefinition (STATUSID bigint PRIMARY KEY, STATUSNAME varchar(100), INTERNALNAME varchar(100));
CREATE TABLE UserPreference (ACCOUNTID bigint, PREFKEY varchar(100), PREFVALUE text, PRIMARY KEY (ACCOUNTID, PREFKEY));
CREATE TABLE UserGroupMembers (GROUPID bigint, USERID bigint, PRIMARY KEY (GROUPID, USERID));
CREATE TABLE SolutionStatus (STATUSID bigint PRIMARY KEY, STATUSNAME varchar(100));
CREATE TABLE TopicDetails (TOPICID bigint PRIMARY KEY, TOPICNAME varchar(250), PARENTID bigint);
CREATE TABLE Solution (SOLUTIONID bigint PRIMARY KEY, TITLE varchar(250), CONTENT text, TOPICID bigint, STATUSID bigint, HELPDESKID bigint);
CREATE TABLE SolutionInfo (SOLUTIONID bigint PRIMARY KEY, ISPUBLIC boolean DEFAULT false, HAS_USER_GROUP boolean DEFAULT false, REVIEW_DATE bigint DEFAULT -1, EXPIRY_DATE bigint DEFAULT -1, CREATEDBY bigint, LASTUPDATEDBY bigint);
CREATE TABLE SolutionUserGroup (SOLUTIONID bigint, GROUPID bigint, PRIMARY KEY (SOLUTIONID, GROUPID));
CREATE TABLE RequestSolutions (WORKORDERID bigint, SOLUTIONID bigint, PRIMARY KEY (WORKORDERID, SOLUTIONID));
CREATE TABLE ChangeIncidents (CHANGEID bigint, WORKORDERID bigint, PRIMARY KEY (CHANGEID, WORKORDERID));
CREATE TABLE IncidentsCausedByChange (CHANGEID bigint, WORKORDERID bigint, PRIMARY KEY (CHANGEID, WORKORDERID));
CREATE TABLE SDeskAttachment (ATTACHMENTID bigint PRIMARY KEY, ATTACHMENTNAME varchar(250), ATTACHMENTPATH varchar(1000), FILESIZE bigint);
CREATE TABLE SolutionsAttachment (SOLUTIONID bigint, ATTACHMENTID bigint, PRIMARY KEY (SOLUTIONID, ATTACHMENTID));
CREATE TABLE ChangeFileAttachment (CHANGEID bigint, ATTACHMENTID bigint, PRIMARY KEY (CHANGEID, ATTACHMENTID));
CREATE TABLE AssessmentFileAttachment (ASSESSMENTID bigint, ATTACHMENTID bigint, ATTACHEDBY bigint, ATTACHEDON bigint, TITLE varchar(250), PRIMARY KEY (ASSESSMENTID, ATTACHMENTID));
CREATE TABLE ReleaseAttachments (RELEASEID bigint, ATTACHMENTID bigint, PRIMARY KEY (RELEASEID, ATTACHMENTID));
CREATE TABLE ReleaseNotify_Attachments (NOTIFICATIONID bigint, ATTACHMENTID bigint, PRIMARY KEY (NOTIFICATIONID, ATTACHMENTID));
CREATE TABLE Chat_Info (CHAT_INFOID bigint PRIMARY KEY, CHATID bigint);
CREATE TABLE ChatAttachments (CHAT_INFOID bigint, ATTACHMENTID bigint, PRIMARY KEY (CHAT_INFOID, ATTACHMENTID));
-- Cloud migration: requests with notes and attachments, the migration's configuration,
-- entities, zips and OAuth credential
CREATE TABLE Notes (NOTESID bigint PRIMARY KEY, WORKORDERID bigint, NOTESTEXT text, NOTESDATE bigint);
CREATE TABLE WorkOrderAttachment (WORKORDERID bigint, ATTACHMENTID bigint, PRIMARY KEY (WORKORDERID, ATTACHMENTID));
CREATE TABLE OauthCredential (CREDENTIAL_ID bigint PRIMARY KEY, CLIENT_ID varchar(250), CLIENT_SECRET varchar(250), ACCESS_TOKEN varchar(250), EXPIRY_TIME bigint);
CREATE TABLE OPToODCoreConfig (CONFIG_ID bigint PRIMARY KEY, CLOUD_DATA_CENTER varchar(20), CLOUD_PORTAL_NAME varchar(100), CREDENTIAL_ID bigint, MAX_ZIP_SIZE bigint, MIGRATION_STATUS int, START_TIME bigint, USER_ID bigint);
CREATE TABLE OPToODEntityDetails (ENTITY_ID bigint PRIMARY KEY, ENTITY_NAME varchar(100), PARENT_ENTITY_NAME varchar(100), HANDLER_CLASS varchar(250), EXECUTION_ORDER int, IS_ADMIN_ENTITY boolean, STATUS int, TOTAL_COUNT bigint, PROCESSED_COUNT bigint, LAST_PROCESSED_ID bigint, FAILURE_COUNT bigint, IMPORT_FAILED_COUNT bigint, FAILED_IDS text, START_TIME bigint, END_TIME bigint);
CREATE TABLE OPToODZipDetails (ZIP_ID bigint PRIMARY KEY, ZIP_NAME varchar(250), ENTITY_ID bigint, ENTITY_COUNT bigint, STATUS int, ACK_ID bigint, CREATED_TIME bigint, SENT_TIME bigint, COMPLETED_TIME bigint);
CREATE TABLE OPtoODZipFailureDetails (FAILURE_ID bigint PRIMARY KEY, ZIP_NAME varchar(250), REASON varchar(100));
-- Workflows (WorkflowUtil): statements with key/value attributes, connectors, actions, instances, releases.
ALTER TABLE Workflow ADD COLUMN TYPE varchar(100) NOT NULL DEFAULT 'custom', ADD COLUMN ISDELETED boolean DEFAULT false, ADD COLUMN ISVALIDATED boolean DEFAULT false;
CREATE TABLE StatementType (TYPEID bigint PRIMARY KEY, NAME varchar(100));
CREATE TABLE Statement (STATEMENTID bigint PRIMARY KEY, WORKFLOWID bigint, MODULEID bigint, TYPEID bigint, ACTIONID bigint);
CREATE TABLE Statement_Attribute (ATTRIBUTEID bigint PRIMARY KEY, STATEMENTID bigint REFERENCES Statement ON DELETE CASCADE, ATTRIBUTE_KEY varchar(100), ATTRIBUTE_VALUE text NOT NULL);
CREATE TABLE Statement_Connector (CONNECTORID bigint PRIMARY KEY, WORKFLOWID bigint, SOURCESTATEMENTID bigint, SOURCE_PORT varchar(250), TARGETSTATEMENTID bigint, TARGET_PORT varchar(250));
CREATE TABLE WorkflowAction (ACTIONID bigint PRIMARY KEY, NAME varchar(250), MODULEID bigint, ISACTIVE boolean DEFAULT true);
CREATE TABLE WorkflowAction_FieldUpdate (ACTIONID bigint, FIELDNAME varchar(100), FIELDVALUE text, PRIMARY KEY (ACTIONID, FIELDNAME));
CREATE TABLE WorkflowHistory (HISTORYID bigint PRIMARY KEY, WORKFLOWID bigint, OPERATION varchar(100), ENTITYNAME varchar(100), DESCRIPTION text, DETAILS text, OPERATORID bigint);
CREATE TABLE WorkflowInstanceStatus (STATUSID bigint PRIMARY KEY, NAME varchar(100));
CREATE TABLE WorkflowInstance (INSTANCEID bigint PRIMARY KEY, WORKFLOWID bigint, STATUSID bigint, CHANGEID bigint, RELEASEID bigint);
CREATE TABLE WorkflowInstanceExecution (EXECUTIONID bigint PRIMARY KEY, INSTANCEID bigint, CONNECTORID bigint);
CREATE TABLE ApprovalLevel (LEVELID bigint PRIMARY KEY, CREATEDTIME bigint);
CREATE TABLE ReleaseDetails (RELEASEID bigint PRIMARY KEY, TITLE varchar(250));
CREATE TABLE Release_StageDefinition (WFSTAGEID bigint PRIMARY KEY, NAME varchar(100), INTERNALNAME varchar(100) COLLATE nocase, STAGEINDEX int);
CREATE TABLE Release_StatusDefinition (WFSTATUSID bigint PRIMARY KEY, STATUSNAME varchar(100), INTERNALNAME varchar(100) COLLATE nocase, WFSTAGEID bigint);
CREATE TABLE ReleaseRoles (ROLEID bigint PRIMARY KEY, NAME varchar(100), INTERNALNAME varchar(100) COLLATE nocase);
-- Zia settings and training: modules' actions, settings, training jobs, their schedules' input, models, training data
CREATE TABLE AI_Module (MODULEID bigint PRIMARY KEY, MODULENAME varchar(100), ACTIONNAME varchar(100), TRAINING_ENABLED boolean DEFAULT false,
 ACTION_ENABLED boolean DEFAULT false, INITIATEDBY bigint, STATUS varchar(50), HELPDESKID bigint);
CREATE TABLE AI_Properties (PROPID bigint PRIMARY KEY, PROPNAME varchar(100), PROPVALUE varchar(500));
CREATE TABLE AI_TrainingJob (ID bigint PRIMARY KEY, NAME varchar(250), MODULEID bigint, ROWSCOUNT bigint);
CREATE TABLE AI_Task_Input (INSTANCE_ID bigint PRIMARY KEY, JOBID bigint, USERID bigint);
CREATE TABLE ZIAModel (ID bigint PRIMARY KEY, MODULEID bigint, MODELID varchar(100), ISACTIVE boolean DEFAULT false, CREATEDBY bigint, CREATEDTIME bigint);
CREATE TABLE AI_TrainingData (ID bigint PRIMARY KEY, ACTIONNAME varchar(100), DATATYPE varchar(20), TEXT text, LABEL varchar(100), HELPDESKID bigint);
