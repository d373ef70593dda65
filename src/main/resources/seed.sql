-- Reference data the program needs to start.
INSERT INTO HelpDeskDetails (ID, NAME) VALUES (1, 'IT Help Desk');
INSERT INTO ESMSequenceConfig (HELPDESKID, START_SEQUENCE) VALUES (1, 1);

INSERT INTO AaaRole (ROLE_ID, NAME) VALUES
 (1, 'SDAdmin'), (2, 'SDSiteAdmin'), (3, 'ViewRequests'), (4, 'CreateRequests'), (5, 'ViewSolutions'), (6, 'CreateSolutions'),
 (7, 'ViewChanges'), (8, 'CreateChanges'), (9, 'ViewProblems'), (10, 'ViewReports'), (11, 'ViewInventoryWS'), (12, 'CreateInventoryWS'),
 (13, 'ViewPurchaseOrder'), (14, 'CreatePurchaseOrder'), (15, 'CreatePR'), (16, 'ViewPR'), (17, 'ViewContract'), (18, 'CreateContract'),
 (19, 'EnableCMDB'), (20, 'ViewProjects'), (21, 'AddProject'), (22, 'ViewDashboard'), (23, 'HelpdeskConfig'), (24, 'SDOrgAdmin'),
 (25, 'SDAccountManager'), (26, 'ViewBillingContract');

INSERT INTO AaaUser (USER_ID, FIRST_NAME, USER_TYPE) VALUES (1, 'System', 'Technician'), (2, 'administrator', 'Technician'), (3, 'Guest', 'Requester');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'system', NULL), (2, 2, 'administrator', NULL), (3, 3, 'guest', NULL);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_NAME) VALUES (1, 1, 'AdventNetServiceDesk'), (2, 2, 'AdventNetServiceDesk'), (3, 3, 'AdventNetServiceDesk');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE NAME NOT IN ('SDSiteAdmin', 'SDOrgAdmin', 'SDAccountManager');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 2, ROLE_ID FROM AaaRole WHERE NAME NOT IN ('SDSiteAdmin', 'SDOrgAdmin', 'SDAccountManager');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 3, ROLE_ID FROM AaaRole WHERE NAME IN ('ViewRequests', 'CreateRequests', 'ViewSolutions');

INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
 (1, 'Module', 'ChangeModule', 'true'), (2, 'Module', 'ProblemModule', 'true'), (3, 'Module', 'Assets', 'true'),
 (4, 'Module', 'Purchase', 'true'), (5, 'Module', 'Contracts', 'true'), (6, 'Module', 'Projects', 'true'),
 (7, 'Module', 'Dashboard', 'true'), (8, 'Module', 'CMDBModule', 'true'), (9, 'Module', 'ServiceCatalog', 'false'),
 (10, 'Purchase', 'PURCHASE_REQUEST_ENABLED', 'true'), (11, 'Requester', 'REQ_DETAIL_OPTION', 'Show'),
 (12, 'UIConfiguration', 'product.name', 'ServiceDesk'), (13, 'ADMIN', 'LANDING_PAGE', 'true');

INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
 ('RequestConversationMigrationTemplate', 'com.calvodex.servicedesk.helpdesk.task.RequestConversationMigrationTask'),
 ('RequestConversationDataDeletionTemplate', 'com.calvodex.servicedesk.helpdesk.task.RequestConversationDataDeletionTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, TASK_NAME, PERIOD, NEXT_RUN, STATUS) VALUES
 (1, 'RequestConversationMigrationSchedule', 'RequestConversationMigrationTemplate', 86400, 0, 'ENABLED');

-- PAM integration: the PAM server stand-in on this machine (port pam.port, default 7272)
INSERT INTO IntegrationServiceConfig (SERVICEID, SERVICENAME, PROTOCOL, SERVERNAME, PORT) VALUES (1, 'PAM', 'http', 'localhost', 7272);
INSERT INTO IntegrationApiKey (SERVICEID, APIKEY) VALUES (1, 'PAM-STANDIN-APP-KEY-1');
-- The v3 entity layer and changes: modules, stages, statuses, roles, approval statuses.
INSERT INTO SDPOD_Entity (ID, NAME) VALUES (1, 'change'), (2, 'release');
INSERT INTO Change_StageDefinition (WFSTAGEID, NAME, INTERNALNAME, STAGEINDEX) VALUES
 (1, 'Submission', 'Submission', 1), (2, 'Planning', 'Planning', 2), (3, 'CAB Evaluation', 'Approval', 3), (4, 'Implementation', 'Implementation', 4),
 (5, 'UAT', 'UAT', 5), (6, 'Release', 'Release', 6), (7, 'Review', 'Review', 7), (8, 'Close', 'Close', 8);
INSERT INTO Change_StatusDefinition (WFSTATUSID, STATUSNAME, INTERNALNAME, WFSTAGEID, ISDEFAULT) VALUES
 (1, 'Requested', 'requested', 1, true), (2, 'In Progress', 'in_progress', 2, true), (3, 'Pending Approval', 'pending_approval', 3, true),
 (4, 'In Progress', 'in_progress', 4, true), (5, 'In Progress', 'in_progress', 5, true), (6, 'In Progress', 'in_progress', 6, true),
 (7, 'In Progress', 'in_progress', 7, true), (8, 'Completed', 'completed', 8, true), (9, 'Cancelled', 'cancelled', 8, false);
INSERT INTO ChangeRoles (ROLEID, NAME, INTERNALNAME, USERTYPE) VALUES (1, 'Change Owner', 'change_owner', 'TECH'), (2, 'Change Manager', 'change_manager', 'TECH'),
 (3, 'Change Requester', 'change_requester', 'REQUESTER'), (4, 'Implementer', 'implementer', 'TECH'), (5, 'Line Manager', 'line_manager', 'REQUESTER');
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Pending Approval'), (2, 'Approved'), (3, 'Rejected');
-- Reminder and notification tasks: their task classes, the approval reminder schedules of
-- helpdesk 1 (approvals and clarifications, daily), the pending approvals count (every minute)
-- and the event reminder template
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
 ('ApprovalReminderTemplate', 'com.adventnet.servicedesk.helpdesk.approval.task.ApprovalReminderTask'),
 ('ScheduledTaskReminderTemplate', 'com.adventnet.servicedesk.helpdesk.workorder.task.ScheduledTaskReminder'),
 ('PendingApprovalsTemplate', 'com.calvodex.servicedesk.helpdesk.task.PendingApprovalsTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, TASK_NAME, PERIOD, NEXT_RUN, STATUS) VALUES
 (501, 'ApprovalReminderSchedule_1', 'ApprovalReminderTemplate', 86400, 0, 'ENABLED'),
 (502, 'ClarificationReminderSchedule_1', 'ApprovalReminderTemplate', 86400, 0, 'ENABLED'),
 (503, 'PendingApprovalsSchedule', 'PendingApprovalsTemplate', 60, 0, 'ENABLED');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES
 (501, 'EventReminder_Notify', 'Reminder: $Title', 'The task "$Title" starts at $ScheduledStartTime.<br>$Description');
-- List views, solutions and attachments: request and solution statuses
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, INTERNALNAME) VALUES (1, 'Open', 'Open'), (2, 'On Hold', 'Onhold'), (3, 'Resolved', 'Resolved'), (4, 'Closed', 'Closed');
INSERT INTO SolutionStatus (STATUSID, STATUSNAME) VALUES (1, 'Approved'), (2, 'UnApproved'), (3, 'Approval Pending'), (4, 'Rejected'), (5, 'Expired');
-- Cloud migration: the entities to migrate (requests with their notes and attachments,
-- then the closing marker), the configuration (not running) and the two suspended schedules.
INSERT INTO OPToODCoreConfig (CONFIG_ID, CLOUD_DATA_CENTER, MAX_ZIP_SIZE, MIGRATION_STATUS, USER_ID) VALUES (1, 'US', 50000000, 0, 2);
INSERT INTO OPToODEntityDetails (ENTITY_ID, ENTITY_NAME, PARENT_ENTITY_NAME, HANDLER_CLASS, EXECUTION_ORDER, IS_ADMIN_ENTITY, STATUS) VALUES
 (1, 'request', NULL, 'com.calvodex.servicedesk.optood.handlers.RequestDataHandler', 1, false, 0),
 (2, 'note', 'request', 'com.calvodex.servicedesk.optood.handlers.NoteDataHandler', 1, false, 0),
 (3, 'attachment', 'request', 'com.calvodex.servicedesk.optood.handlers.AttachmentMigrationHandler', 2, false, 0),
 (4, 'post_migration', NULL, NULL, 2, false, 0);
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
 ('OPToODZipCreationTemplate', 'com.calvodex.servicedesk.optood.task.ZipCreationTask'),
 ('OPToODDataUploadTemplate', 'com.calvodex.servicedesk.optood.task.ZipUploadTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, TASK_NAME, PERIOD, NEXT_RUN, STATUS) VALUES
 (1101, 'ZipCreator', 'OPToODZipCreationTemplate', 30, 0, 'SUSPENDED'),
 (1102, 'ZipUploader', 'OPToODDataUploadTemplate', 30, 0, 'SUSPENDED');
-- Workflows: statement types, instance statuses, release stages, statuses and roles, and the default
-- change and release workflows, whose stages, statuses and ports are names until the start turns
-- them into ids (WorkflowUtil.updateDynamicDataForDefWorkflow).
INSERT INTO StatementType (TYPEID, NAME) VALUES (1, 'Stage'), (2, 'Switch'), (3, 'Notification'), (4, 'Condition'), (5, 'Approval'), (6, 'StartEndNode'), (7, 'FieldUpdate');
INSERT INTO WorkflowInstanceStatus (STATUSID, NAME) VALUES (1, 'In Progress'), (2, 'Completed'), (3, 'Terminated');
INSERT INTO Release_StageDefinition (WFSTAGEID, NAME, INTERNALNAME, STAGEINDEX) VALUES (1, 'Submission', 'Submission', 1), (2, 'Planning', 'Planning', 2), (3, 'Deployment', 'Deployment', 3), (4, 'Close', 'Close', 4);
INSERT INTO Release_StatusDefinition (WFSTATUSID, STATUSNAME, INTERNALNAME, WFSTAGEID) VALUES
 (1, 'Requested', 'requested', 1), (2, 'In Progress', 'in_progress', 2), (3, 'In Progress', 'in_progress', 3), (4, 'Completed', 'completed', 4), (5, 'Cancelled', 'cancelled', 4);
INSERT INTO ReleaseRoles (ROLEID, NAME, INTERNALNAME) VALUES (1, 'Release Owner', 'release_owner'), (2, 'Release Manager', 'release_manager');
INSERT INTO Workflow (WORKFLOWID, WORKFLOWNAME, TYPE, ISDEFAULT, MODULEID, ISVALIDATED) VALUES (1, 'Default Change Workflow', 'default', true, 1, true), (2, 'Default Release Workflow', 'default', true, 2, true);
INSERT INTO Statement (STATEMENTID, WORKFLOWID, MODULEID, TYPEID) VALUES (1, 1, 1, 6), (2, 1, 1, 1), (3, 1, 1, 1), (4, 1, 1, 6), (5, 2, 2, 6), (6, 2, 2, 1), (7, 2, 2, 6);
INSERT INTO Statement_Attribute (ATTRIBUTEID, STATEMENTID, ATTRIBUTE_KEY, ATTRIBUTE_VALUE) VALUES (1, 1, 'isStartNode', 'true'),
 (2, 2, 'stage_id', '{"stage":"Submission"}'), (3, 2, 'statuses', '{"stage":"Submission","statuses":["Requested"]}'),
 (4, 3, 'stage_id', '{"stage":"Close"}'), (5, 3, 'statuses', '{"stage":"Close","statuses":["Completed","Cancelled"]}'), (6, 4, 'is_start_node', 'false'),
 (7, 5, 'is_start_node', 'true'), (8, 6, 'stage_id', '{"stage":"Submission"}'), (9, 6, 'statuses', '{"stage":"Submission","statuses":["Requested"]}');
INSERT INTO Statement_Connector (CONNECTORID, WORKFLOWID, SOURCESTATEMENTID, SOURCE_PORT, TARGETSTATEMENTID, TARGET_PORT) VALUES
 (1, 1, 1, 'output', 2, 'input'), (2, 1, 2, '{"stage":"Submission","status":"Requested"}', 3, 'input'), (3, 1, 3, '{"stage":"Close","status":"Completed"}', 4, 'input'),
 (4, 2, 5, 'output', 6, 'input'), (5, 2, 6, '{"stage":"Submission","status":"Requested"}', 7, 'input');
-- Zia settings and training: actions, settings (the training engine stand-in on this machine, port zia.port), tasks,
-- the product's default training data of reopen and approval prediction
INSERT INTO AI_Module (MODULEID, MODULENAME, ACTIONNAME, HELPDESKID) VALUES
 (1, 'request', 'categoryprediction', 1), (2, 'request', 'templateprediction', 1), (3, 'request', 'reopenprediction', 1), (4, 'request', 'approvalprediction', 1);
INSERT INTO AI_Properties (PROPID, PROPNAME, PROPVALUE) VALUES (1, 'max_limit_create', '5000'), (2, 'min_limit_create', '10'), (3, 'preferred_schedule_time', '2:0'),
 (4, 'categoryprediction_algorithm', 'naivebayes'), (5, 'templateprediction_algorithm', 'naivebayes'), (6, 'engine_url', 'http://localhost:7373');
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('AITrainingTask', 'com.calvodex.servicedesk.sdpai.task.AITrainingTask'),
 ('AIRetrainingTask', 'com.calvodex.servicedesk.sdpai.task.AITrainingTask');
INSERT INTO AI_TrainingData (ID, ACTIONNAME, DATATYPE, TEXT, LABEL) VALUES
 (1, 'reopenprediction', 'default', 'printer still not printing after the fix', 'reopened'), (2, 'reopenprediction', 'default', 'vpn drops again since yesterday', 'reopened'),
 (3, 'reopenprediction', 'default', 'password reset done thank you', 'closed'), (4, 'reopenprediction', 'default', 'new mouse delivered works fine', 'closed'),
 (5, 'approvalprediction', 'default', 'replacement laptop within budget', 'approved'), (6, 'approvalprediction', 'default', 'monitor for new joiner within budget', 'approved'),
 (7, 'approvalprediction', 'default', 'second personal server outside budget', 'rejected'), (8, 'approvalprediction', 'default', 'gaming chair outside policy', 'rejected');
