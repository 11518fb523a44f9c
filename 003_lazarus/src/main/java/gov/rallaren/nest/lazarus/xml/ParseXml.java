/*
 * Turns a BPMN definitions document into runtime process objects. parseProcess unmarshals the XML
 * with JAXB and fills the instance's item-definition, message and operation maps in that order,
 * because each stage looks up entries made by the one before. It then builds the first process
 * element through createProcess. createProcess collects data objects into a scope, has
 * createFlowNode build each flow node, wires sequence flows and chooses start nodes.
 * createFlowNode calls createProcess again for sub-processes and builds input and output sets for
 * tasks. The three maps are never cleared, so entries from one parse stay visible to later parses
 * on the same instance.
 */
package gov.rallaren.nest.lazarus.xml;

import gov.rallaren.nest.lazarus.Activity;
import gov.rallaren.nest.lazarus.DataInput;
import gov.rallaren.nest.lazarus.DataInputAssociation;
import gov.rallaren.nest.lazarus.DataObject;
import gov.rallaren.nest.lazarus.DataOutput;
import gov.rallaren.nest.lazarus.DataOutputAssociation;
import gov.rallaren.nest.lazarus.DataSource;
import gov.rallaren.nest.lazarus.Deferable;
import gov.rallaren.nest.lazarus.EndEvent;
import gov.rallaren.nest.lazarus.ExclusiveGateway;
import gov.rallaren.nest.lazarus.FlowNode;
import gov.rallaren.nest.lazarus.ForkGateway;
import gov.rallaren.nest.lazarus.InputDataItem;
import gov.rallaren.nest.lazarus.InputSet;
import gov.rallaren.nest.lazarus.Interface;
import gov.rallaren.nest.lazarus.IoSpecAdapter;
import gov.rallaren.nest.lazarus.ItemDefinition;
import gov.rallaren.nest.lazarus.JoinGateway;
import gov.rallaren.nest.lazarus.MergeGateway;
import gov.rallaren.nest.lazarus.Message;
import gov.rallaren.nest.lazarus.MultiInstanceActivity;
import gov.rallaren.nest.lazarus.MultipleInstance;
import gov.rallaren.nest.lazarus.Operation;
import gov.rallaren.nest.lazarus.OutputSet;
import gov.rallaren.nest.lazarus.ParallelGateway;
import gov.rallaren.nest.lazarus.ProcessDefinition;
import gov.rallaren.nest.lazarus.ProcessManager;
import gov.rallaren.nest.lazarus.Registrar;
import gov.rallaren.nest.lazarus.ScopedDataObjects;
import gov.rallaren.nest.lazarus.ScriptTask;
import gov.rallaren.nest.lazarus.SequenceFlow;
import gov.rallaren.nest.lazarus.ServiceTask;
import gov.rallaren.nest.lazarus.SplitGateway;
import gov.rallaren.nest.lazarus.Start;
import gov.rallaren.nest.lazarus.StartEvent;
import gov.rallaren.nest.lazarus.Startable;
import gov.rallaren.nest.lazarus.SubProcess;
import gov.rallaren.nest.lazarus.TokenHandler;
import gov.rallaren.nest.lazarus.impl.DataInputImpl;
import gov.rallaren.nest.lazarus.impl.DataOutputImpl;
import gov.rallaren.nest.lazarus.impl.DeferredExecutionImpl;
import gov.rallaren.nest.lazarus.impl.InputSetImpl;
import gov.rallaren.nest.lazarus.impl.InternalProcessDefinitionImpl;
import gov.rallaren.nest.lazarus.impl.NopTask;
import gov.rallaren.nest.lazarus.impl.OutputSetImpl;
import gov.rallaren.nest.lazarus.java.InstanceFactory;
import gov.rallaren.nest.lazarus.java.ItemDefinitionImpl;
import gov.rallaren.nest.lazarus.java.OperationImpl;
import gov.rallaren.nest.lazarus.xml.bind.TActivity;
import gov.rallaren.nest.lazarus.xml.bind.TDataInput;
import gov.rallaren.nest.lazarus.xml.bind.TDataInputAssociation;
import gov.rallaren.nest.lazarus.xml.bind.TDataObject;
import gov.rallaren.nest.lazarus.xml.bind.TDataOutput;
import gov.rallaren.nest.lazarus.xml.bind.TDataOutputAssociation;
import gov.rallaren.nest.lazarus.xml.bind.TDefinitions;
import gov.rallaren.nest.lazarus.xml.bind.TEndEvent;
import gov.rallaren.nest.lazarus.xml.bind.TExclusiveGateway;
import gov.rallaren.nest.lazarus.xml.bind.TExpression;
import gov.rallaren.nest.lazarus.xml.bind.TFlowElement;
import gov.rallaren.nest.lazarus.xml.bind.TFlowNode;
import gov.rallaren.nest.lazarus.xml.bind.TGatewayDirection;
import gov.rallaren.nest.lazarus.xml.bind.TInputOutputSpecification;
import gov.rallaren.nest.lazarus.xml.bind.TInputSet;
import gov.rallaren.nest.lazarus.xml.bind.TInterface;
import gov.rallaren.nest.lazarus.xml.bind.TItemDefinition;
import gov.rallaren.nest.lazarus.xml.bind.TLoopCharacteristics;
import gov.rallaren.nest.lazarus.xml.bind.TMessage;
import gov.rallaren.nest.lazarus.xml.bind.TMultiInstanceLoopCharacteristics;
import gov.rallaren.nest.lazarus.xml.bind.TOperation;
import gov.rallaren.nest.lazarus.xml.bind.TOutputSet;
import gov.rallaren.nest.lazarus.xml.bind.TParallelGateway;
import gov.rallaren.nest.lazarus.xml.bind.TProcess;
import gov.rallaren.nest.lazarus.xml.bind.TRootElement;
import gov.rallaren.nest.lazarus.xml.bind.TScriptTask;
import gov.rallaren.nest.lazarus.xml.bind.TSequenceFlow;
import gov.rallaren.nest.lazarus.xml.bind.TServiceTask;
import gov.rallaren.nest.lazarus.xml.bind.TStartEvent;
import gov.rallaren.nest.lazarus.xml.bind.TSubProcess;
import gov.rallaren.nest.lazarus.xpath.ConditionExpressionImpl;
import gov.rallaren.nest.lazarus.xpath.IntegerExpressionImpl;
import gov.rallaren.nest.lazarus.xpath.NamespaceContextImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunctionResolver;

/**
 * One instance accumulates definitions across parses in its maps, so it is not stateless between
 * calls to parseProcess.
 */
public class ParseXml {

    /**
     * Namespace used for every key put into the item-definition, message and operation maps.
     * References in the document, such as itemRef, messageRef and operationRef, find an entry only
     * when their QName carries this namespace and the element id.
     */
    private static final String BPMN_MODEL_NAMESPACE = "http://www.omg.org/spec/BPMN/20100524/MODEL";

    /**
     * Item definitions are registered only when the document's typeLanguage equals this value.
     * With any other type language the item-definition map gets no entries from the document.
     */
    private static final String JAVATYPE_NAMESPACE = "http://www.java.com/javaTypes";

    /**
     * An interface's operations are turned into Java operations only when its implementationRef is
     * in this namespace. Any operation of an interface in another namespace makes createInterface
     * throw.
     */
    private static final String JAVA_NAMESPACE = "http://www.java.com/java";

    private static final String JAVA_SCHEME = "java://";

    /**
     * A service task with this implementation value is treated the same as one with no
     * implementation: it is built from its operation alone.
     */
    private static final String WEB_SERVICE_IMPLEMENTATION = "##WebService";

    /**
     * Wrapped namespace context handed to every XPath condition expression built by createProcess.
     */
    private NamespaceContext context;

    /**
     * Produces one execution manager per runtime node, each time from the raw bound flow node.
     */
    private final ExecutionManagerFactory executionManagerFactory;

    private final XPathFunctionResolver functionResolver;

    /**
     * Root token handler. Each top-level parse derives a handler from it by label, and each node
     * derives a child handler by its element id.
     */
    private final TokenHandler handler;

    /**
     * Given to every OperationImpl built for a Java interface.
     */
    private final InstanceFactory instanceFactory;

    /**
     * Item definitions keyed by QName in the BPMN model namespace plus the item id, filled before
     * messages are read.
     */
    private final Map<QName, ItemDefinition> itemDefinitions = new HashMap<QName, ItemDefinition>();

    /**
     * Messages keyed by QName in the BPMN model namespace plus the message id. createInterface
     * resolves an operation's in and out message references through this map.
     */
    private final Map<QName, Message> messages = new HashMap<QName, Message>();

    /**
     * Builds the multi-instance state for activities whose loop characteristics are multi-instance
     * without a cardinality expression.
     */
    private final MultipleInstanceFactory multiInstanceFactory;

    /**
     * Operations keyed by QName in the BPMN model namespace plus the operation id. Service tasks
     * find their operationRef here, so interfaces must be parsed before any process.
     */
    private final Map<QName, Operation> operations = new HashMap<QName, Operation>();

    /**
     * Supplies one registrar per top-level parse, keyed by the label. Sub-processes share the
     * registrar of their enclosing process.
     */
    private final RegistrarFactory registrarFactory;

    /**
     * Created once at construction and shared by every condition expression built by this
     * instance.
     */
    private XPathFactory xPathfactory;

    /**
     * Main constructor. It stores the collaborators and wraps the supplied namespace context in a
     * NamespaceContextImpl.
     */
    public ParseXml(final RegistrarFactory registrarFactory,
                    final TokenHandler handler,
                    final ExecutionManagerFactory executionManagerFactory,
                    final MultipleInstanceFactory multiInstanceFactory,
                    final NamespaceContext context,
                    final XPathFunctionResolver functionResolver,
                    final InstanceFactory instanceFactory) {
        // The caller's context is wrapped rather than stored directly. Expressions therefore
        // resolve prefixes through NamespaceContextImpl.
        this.context = new NamespaceContextImpl(context);
        this.executionManagerFactory = executionManagerFactory;
        this.functionResolver = functionResolver;
        this.handler = handler;
        this.instanceFactory = instanceFactory;
        this.multiInstanceFactory = multiInstanceFactory;
        this.registrarFactory = registrarFactory;
        this.xPathfactory = XPathFactory.newInstance();
    }

    /**
     * Convenience constructor that passes an empty NamespaceContextImpl, no XPath function
     * resolver and no instance factory. Java operations built through it therefore receive a null
     * instance factory.
     */
    public ParseXml(final RegistrarFactory registrarFactory,
                    final TokenHandler handler,
                    final ExecutionManagerFactory executionManagerFactory,
                    final MultipleInstanceFactory multiInstanceFactory) {
        this(registrarFactory,
             handler,
             executionManagerFactory,
             multiInstanceFactory,
             new NamespaceContextImpl(null),
             null,
             null);
    }

    /**
     * Builds a map for one activity from each data input association's target id to a
     * DataInputAssociation over its sources. A source that is a data input is accepted only when
     * it is the activity's multi-instance input data item. Every other source must be a data
     * object found in the given scope. An activity without associations yields an empty map, and a
     * later association with the same target id replaces an earlier one.
     */
    private Map<String, DataInputAssociation> createDataInputAssociations(final TActivity activity,
                                                                          final ScopedDataObjects scopedDataObjects,
                                                                          final MultipleInstance multipleInstance) {
        // Without multi-instance characteristics the item stays null, so any data-input source
        // below is rejected.
        final InputDataItem inputDataItem;
        if (null == multipleInstance) {
            inputDataItem = null;
        } else {
            inputDataItem = multipleInstance.getInputDataItem();
        }
        final List<TDataInputAssociation> inputAssociations = activity.getDataInputAssociation();
        final Map<String, DataInputAssociation> targetedAssociations = new HashMap<String, DataInputAssociation>(inputAssociations.size());
        for (TDataInputAssociation association : inputAssociations) {
            final List<JAXBElement<Object>> sourceRefs = association.getSourceRef();
            final Map<String, DataSource> sources = new HashMap<String, DataSource>();
            for (JAXBElement<Object> sourceRef : sourceRefs) {
                final Object sourceObject = sourceRef.getValue();
                final String identity;
                if (sourceObject instanceof TDataInput) {
                    identity = ((TDataInput) sourceObject).getId();
                    // Only the multi-instance item's own id matches. For example, with item id
                    // "item" a source data input with id "x" throws, and with no multi-instance
                    // every data-input source throws.
                    if (null == inputDataItem || !identity.equals(inputDataItem.getId())) {
                        throw new IllegalStateException("Data Input Association can only handle MI Data Inputs");
                    }
                    // The source is keyed by the item id but mapped to the multi-instance item
                    // object itself.
                    sources.put(identity,
                                inputDataItem);
                    continue;
                }
                // Any source that is not a TDataInput is cast to TDataObject and looked up by id
                // in the scope passed in. The lookup happens now, so the data object must already
                // be in that scope.
                identity = ((TDataObject) sourceObject).getId();
                DataSource source = scopedDataObjects.get(identity);
                if (null == source) {
                    throw new IllegalStateException("Data Input Association refers to non-existant Data Object as source");
                }
                sources.put(identity,
                            source);
            }
            // The target may be a data input or a data object, but only its id is kept. A data
            // input and a data object with equal ids would therefore share one entry.
            Object target = association.getTargetRef();
            final String identity;
            if (target instanceof TDataInput) {
                identity = ((TDataInput) target).getId();
            } else {
                identity = ((TDataObject) target).getId();
            }
            targetedAssociations.put(identity,
                                     new DataInputAssociation(sources));
        }
        return targetedAssociations;
    }

    /**
     * Picks the runtime class for one bound flow node by testing its type, in the order end event,
     * parallel gateway, exclusive gateway, start event, activity. Each result gets a child token
     * handler keyed by the node id and its own execution manager. Gateways choose between their
     * diverging, converging and general forms from gatewayDirection. Activities also get
     * multi-instance handling and data associations. Any other flow node type falls through to an
     * IllegalArgumentException.
     */
    private FlowNode createFlowNode(final TFlowNode flowNode,
                                    final Registrar registrar,
                                    final TokenHandler handlerForProcess,
                                    final ScopedDataObjects scopedDataObjects) {
        final String name = flowNode.getName();
        // Created before the type dispatch, so a child handler is requested even for a node type
        // that then throws.
        TokenHandler handlerForNode = handlerForProcess.createHandler(flowNode.getId());
        if (flowNode instanceof TEndEvent) {
            return new EndEvent(name,
                                registrar,
                                handlerForNode,
                                executionManagerFactory.createExecutionManager(flowNode));
        } else if (flowNode instanceof TParallelGateway) {
            TParallelGateway gateway = (TParallelGateway) flowNode;
            if (TGatewayDirection.DIVERGING == gateway.getGatewayDirection()) {
                return new ForkGateway(name,
                                       registrar,
                                       handlerForNode,
                                       executionManagerFactory.createExecutionManager(flowNode));
            }
            if (TGatewayDirection.CONVERGING == gateway.getGatewayDirection()) {
                return new JoinGateway(name,
                                       registrar,
                                       handlerForNode,
                                       executionManagerFactory.createExecutionManager(flowNode));
            }
            // Reached for any direction other than diverging or converging, including mixed or an
            // absent direction.
            return new ParallelGateway(name,
                                       registrar,
                                       handlerForNode,
                                       executionManagerFactory.createExecutionManager(flowNode));
        } else if (flowNode instanceof TExclusiveGateway) {
            TExclusiveGateway gateway = (TExclusiveGateway) flowNode;
            if (TGatewayDirection.DIVERGING == gateway.getGatewayDirection()) {
                return new SplitGateway(name,
                                        registrar,
                                        handlerForNode,
                                        executionManagerFactory.createExecutionManager(flowNode));
            }
            if (TGatewayDirection.CONVERGING == gateway.getGatewayDirection()) {
                return new MergeGateway(name,
                                        registrar,
                                        handlerForNode,
                                        executionManagerFactory.createExecutionManager(flowNode));
            }
            // As with parallel gateways, a mixed or absent direction gives the general exclusive
            // gateway.
            return new ExclusiveGateway(name,
                                        registrar,
                                        handlerForNode,
                                        executionManagerFactory.createExecutionManager(flowNode));
        } else if (flowNode instanceof TStartEvent) {
            return new StartEvent(name,
                                  registrar,
                                  handlerForNode,
                                  executionManagerFactory.createExecutionManager(flowNode));
        } else if (flowNode instanceof TActivity) {
            final TActivity activity = (TActivity) flowNode;
            // Must be built before the associations: createDataInputAssociations accepts the
            // multi-instance input data item as the only data-input source.
            final MultipleInstance multipleInstance = createMultipleInstance(activity,
                                                                             registrar);
            final Map<String, DataInputAssociation> dataInputAssociations = createDataInputAssociations(activity,
                                                                                                        scopedDataObjects,
                                                                                                        multipleInstance);
            final Activity.ActivityDefinition activityDefinition;
            if (activity instanceof TSubProcess) {
                final TSubProcess subProcess = (TSubProcess) activity;
                // Recursive call that builds the sub-process with the same registrar and the
                // enclosing process's handler, not this node's handler. The current scope becomes
                // the outer scope of the new one.
                final ProcessDefinition definition = createProcess(name,
                                                                   registrar,
                                                                   handlerForProcess,
                                                                   subProcess.getFlowElement(),
                                                                   scopedDataObjects,
                                                                   dataInputAssociations);
                // The sub-process definition is registered and given a DefaultAbridgment before
                // the SubProcess wraps it.
                registrar.addProcessDefinition(definition);
                definition.addAbridgment(new DefaultAbridgment());
                if (null != multipleInstance) {
                    // For a sub-process the collection is bound against the enclosing scope's data
                    // objects. For tasks, createInputSets binds it against the activity's data
                    // inputs instead.
                    multipleInstance.bindToCollection(scopedDataObjects);
                }
                activityDefinition = new SubProcess(definition,
                                                    dataInputAssociations);
            } else {
                final IoSpecAdapter.IoSpecActivityDefinition definition;
                if (activity instanceof TScriptTask) {
                    final TScriptTask task = (TScriptTask) activity;
                    final String format = task.getScriptFormat();
                    // A missing scriptFormat is rejected before the script body is read.
                    if (null == format) {
                        throw new IllegalArgumentException("Format of script must be specified");
                    }
                    try {
                        // Each content item of the script is cast to String and becomes one line
                        // in document order. Content that is not text would fail the cast with
                        // ClassCastException.
                        final List<Object> content = task.getScript().getContent();
                        final String[] lines = new String[content.size()];
                        int i = 0;

                        for (Iterator<Object> iterator = content.iterator(); iterator.hasNext();) {
                            lines[i++] = (String) iterator.next();
                        }
                        definition = ScriptTask.getScriptTask(format,
                                                              lines);
                    } catch (final IllegalArgumentException e) {
                        throw e;
                    }
                } else if (activity instanceof TServiceTask) {
                    final TServiceTask task = (TServiceTask) activity;
                    // The operationRef QName must equal a key built from the BPMN model namespace
                    // and an operation id registered while parsing interfaces.
                    final Operation operation = operations.get(task.getOperationRef());
                    if (null == operation) {
                        throw new IllegalArgumentException("Operation has not been declared for \"" + name + "\"");
                    }
                    final String implementation = task.getImplementation();
                    if (null == implementation || implementation.equals(WEB_SERVICE_IMPLEMENTATION)) {
                        definition = ServiceTask.getServiceTask(operation);
                    } else if (implementation.startsWith(JAVA_SCHEME)) {
                        definition = ServiceTask.getServiceTask(operation,
                                                                implementation.substring(JAVA_SCHEME.length()));
                    } else {
                        throw new IllegalArgumentException("Service Task only currently support \"java://\" URI scheme");
                    }
                } else {
                    // Every other activity kind runs as a NopTask, but it still receives input and
                    // output sets and can take part in data associations.
                    definition = new NopTask();
                }
                // The input sets reuse the association map built above, so each declared data
                // input picks up the association targeted at its id.
                activityDefinition = new IoSpecAdapter(createInputSets(activity,
                                                                       scopedDataObjects,
                                                                       dataInputAssociations,
                                                                       multipleInstance),
                                                       createOutputSets(activity,
                                                                        scopedDataObjects),
                                                       definition);
            }
            if (null == multipleInstance) {
                // Without multi-instance the node is a plain Activity around the chosen
                // definition.
                return new Activity(name,
                                    registrar,
                                    handlerForNode,
                                    executionManagerFactory.createExecutionManager(flowNode),
                                    activityDefinition);
            }
            // With multi-instance, the same definition is wrapped in a MultiInstanceActivity that
            // also holds the multi-instance state.
            return new MultiInstanceActivity(name,
                                             multipleInstance,
                                             registrar,
                                             handlerForNode,
                                             executionManagerFactory.createExecutionManager(flowNode),
                                             activityDefinition);

        }
        // Reached for any flow node type not matched above.
        throw new IllegalArgumentException("The " + flowNode.getClass()
                                                            .getName()
                                           + " is not yet supported");
    }

    /**
     * Without an ioSpecification, returns a single empty InputSetImpl. Otherwise each declared
     * data input becomes a DataInputImpl carrying the association targeted at its id, which may be
     * null. The multi-instance item is added to the same map and the collection is bound against
     * it. Each input set's references are then resolved through that map. An ioSpecification
     * without input sets yields an empty list.
     */
    private List<InputSet> createInputSets(final TActivity activity,
                                           final ScopedDataObjects scopedDataObjects,
                                           final Map<String, DataInputAssociation> targetedAssociations,
                                           final MultipleInstance multipleInstance) {
        final TInputOutputSpecification ioSpec = activity.getIoSpecification();
        List<InputSet> result = new ArrayList<InputSet>();
        if (null == ioSpec) {
            result.add(new InputSetImpl());
        } else {
            final List<TDataInput> dataInputs = ioSpec.getDataInput();
            final Map<String, DataInput> mappedInputs = new HashMap<String, DataInput>();
            for (TDataInput dataInput : dataInputs) {
                final String identity = dataInput.getId();
                // A data input that no association targets gets a null association rather than an
                // error.
                DataInputAssociation association = targetedAssociations.get(identity);
                mappedInputs.put(identity,
                                 new DataInputImpl(identity,
                                                   dataInput.getName(),
                                                   association));
            }
            final DataInput inputDataItem;
            if (null != multipleInstance) {
                inputDataItem = multipleInstance.getInputDataItem();
                // The item joins the map before binding and before the input sets are resolved.
                // Both bindToCollection and the input-set references can therefore see it.
                if (null != inputDataItem) {
                    mappedInputs.put(inputDataItem.getId(),
                                     inputDataItem);
                }
                multipleInstance.bindToCollection(mappedInputs);
            } else {
                inputDataItem = null;
            }
            final List<TInputSet> inputSets = ioSpec.getInputSet();
            for (TInputSet inputSet : inputSets) {
                final List<JAXBElement<Object>> inputRefs = inputSet.getDataInputRefs();
                final List<DataInput> inputs = new ArrayList<DataInput>();
                for (JAXBElement<Object> inputRef : inputRefs) {
                    // Each reference is cast to TDataInput and resolved by id. A reference to an
                    // undeclared input throws unless it is the multi-instance item.
                    final String identity = ((TDataInput) inputRef.getValue()).getId();
                    DataInput dataInput = mappedInputs.get(identity);

                    if (null == dataInput) {
                        if (null != inputDataItem && identity.equals(inputDataItem.getId())) {
                            inputs.add(inputDataItem);
                            continue;
                        }
                        throw new IllegalStateException("Input Set refers to non-existant Data Input, \""
                                                        + identity + "\" as target");
                    }
                    inputs.add(dataInput);
                }
                // One InputSet per TInputSet, in document order, with its inputs in reference
                // order.
                result.add(new InputSetImpl(inputs));
            }
        }
        return result;
    }

    /**
     * Builds the Interface for one interface element. When its implementationRef is in the Java
     * namespace, each operation's in and out message references are resolved to their message
     * structures through the messages map. An OperationImpl is then built from the operation id,
     * the local parts of the interface and operation implementation references, those structures
     * and the instance factory. An interface without operations yields an empty Interface whatever
     * its namespace.
     */
    private Interface createInterface(TInterface interfaceElement)
                                                             throws SecurityException,
                                                             ClassNotFoundException,
                                                             NoSuchMethodException,
                                                             InstantiationException,
                                                             IllegalAccessException {
        final QName interfaceImpl = interfaceElement.getImplementationRef();
        final List<TOperation> operations = interfaceElement.getOperation();
        final Collection<Operation> ops = new ArrayList<Operation>(operations.size());
        for (TOperation operation : operations) {
            final QName methodName = operation.getImplementationRef();
            if (JAVA_NAMESPACE.equals(interfaceImpl.getNamespaceURI())) {
                final QName inRef = operation.getInMessageRef();
                final Class<?> input;
                // An absent in-message reference is allowed and gives a null input structure. The
                // out-message reference below is treated the same way.
                if (null == inRef) {
                    input = null;
                } else {
                    final Message message = messages.get(inRef);
                    // A reference to a message not registered by parseProcess throws. Messages
                    // must therefore be read before interfaces.
                    if (null == message) {
                        throw new IllegalStateException("input message for \"" + operation.getId()
                                                        + "\" not defined");
                    }
                    // A message whose item definition is missing or has no structure fails here
                    // with IllegalStateException.
                    input = message.getStructure();
                    if (null == input) {
                        throw new IllegalStateException("Structure of input message for \""
                                                        + operation.getId()
                                                        + "\" not defined");
                    }
                }
                final QName outRef = operation.getOutMessageRef();
                final Class<?> output;
                if (null == outRef) {
                    output = null;
                } else {
                    final Message message = messages.get(outRef);
                    if (null == message) {
                        throw new IllegalStateException("output message for \"" + operation.getId()
                                                        + "\" not defined");
                    }
                    output = message.getStructure();
                    if (null == output) {
                        throw new IllegalStateException("Structure of output message for \""
                                                        + operation.getId()
                                                        + "\" not defined");
                    }
                }
                // The continue skips the throw below, which is reached only for an interface
                // outside the Java namespace.
                ops.add(new OperationImpl(operation.getId(),
                                          interfaceImpl.getLocalPart(),
                                          methodName.getLocalPart(),
                                          input,
                                          output,
                                          this.instanceFactory));
                continue;
            }
            throw new UnsupportedOperationException("Can not instantiate implementation for Operation");
        }
        return new Interface(ops);
    }

    /**
     * Returns null when the activity has no loop characteristics. For multi-instance
     * characteristics without a loop cardinality, the factory builds the state from the activity
     * id, the local part of loopDataInputRef, and the input data item's id and name. Every other
     * case returns null, so that activity is built as a plain Activity.
     */
    private MultipleInstance createMultipleInstance(final TActivity activity,
                                                    final Registrar registrar) {
        final JAXBElement<? extends TLoopCharacteristics> loopCharacteristics = activity.getLoopCharacteristics();
        if (null == loopCharacteristics) {
            return null;
        }
        final TLoopCharacteristics characteristics = loopCharacteristics.getValue();
        if (characteristics instanceof TMultiInstanceLoopCharacteristics) {
            TMultiInstanceLoopCharacteristics multiInstanceLoop = (TMultiInstanceLoopCharacteristics) characteristics;
            final TExpression cardinalityExpression = multiInstanceLoop.getLoopCardinality();
            if (null == cardinalityExpression) {
                // Both loopDataInputRef and inputDataItem are dereferenced directly and are needed
                // on this path.
                QName loopDataInput = multiInstanceLoop.getLoopDataInputRef();
                TDataInput inputData = multiInstanceLoop.getInputDataItem();
                return this.multiInstanceFactory.createMultipleInstance(activity.getId(),
                                                                        loopDataInput.getLocalPart(),
                                                                        inputData.getId(),
                                                                        inputData.getName());
            }
            new IntegerExpressionImpl(toString(cardinalityExpression),
                                      this.xPathfactory,
                                      this.context,
                                      this.functionResolver,
                                      registrar);
        }
        return null;
    }

    /**
     * First indexes the output associations by the id of each source data output, each pointing at
     * a data object target in scope. Without an ioSpecification it then returns a single empty
     * OutputSetImpl. Otherwise each output set becomes OutputSetImpl of DataOutputImpl entries,
     * each carrying the association sourced from its id, or null. Several associations sourced
     * from one data output leave only the last.
     */
    private List<OutputSet> createOutputSets(final TActivity activity,
                                             final ScopedDataObjects scopedDataObjects) {
        List<OutputSet> result = new ArrayList<OutputSet>();
        final List<TDataOutputAssociation> outputAssociations = activity.getDataOutputAssociation();
        final Map<String, DataOutputAssociation> sourcedAssociations = new HashMap<String, DataOutputAssociation>(outputAssociations.size());
        for (TDataOutputAssociation association : outputAssociations) {
            // The target is cast to TDataObject and must be present in the current scope. Data
            // outputs cannot target data inputs here.
            final TDataObject targetElement = (TDataObject) association.getTargetRef();
            if (null == targetElement) {
                throw new IllegalStateException("Data Output Association refers to non-existant Data Object as target");
            }
            final DataObject target = scopedDataObjects.get(targetElement.getId());
            if (null == target) {
                throw new IllegalStateException("Data Output Association refers to non-existant Data Object as target");
            }
            final List<JAXBElement<Object>> sourceRefs = association.getSourceRef();
            for (JAXBElement<Object> sourceRef : sourceRefs) {
                // One association may list several sources. Each source output id then maps to its
                // own DataOutputAssociation over the same target.
                String identity = ((TDataOutput) sourceRef.getValue()).getId();
                sourcedAssociations.put(identity,
                                        new DataOutputAssociation(target));
            }
        }
        final TInputOutputSpecification ioSpec = activity.getIoSpecification();
        if (null == ioSpec) {
            result.add(new OutputSetImpl());
        } else {
            final List<TDataOutput> dataOutputs = ioSpec.getDataOutput();
            final Map<String, TDataOutput> indexedOutputs = new HashMap<String, TDataOutput>(dataOutputs.size());
            for (TDataOutput dataOutput : dataOutputs) {
                indexedOutputs.put(dataOutput.getId(),
                                   dataOutput);
            }
            final List<TOutputSet> outputSets = ioSpec.getOutputSet();
            for (TOutputSet outputSet : outputSets) {
                final List<JAXBElement<Object>> outputRefs = outputSet.getDataOutputRefs();
                final List<DataOutput> outputs = new ArrayList<DataOutput>();
                for (JAXBElement<Object> outputRef : outputRefs) {
                    // A reference must name a data output declared in this ioSpecification.
                    // Otherwise the whole parse fails.
                    final String identity = ((TDataOutput) outputRef.getValue()).getId();
                    final TDataOutput dataOutput = indexedOutputs.get(identity);
                    if (null == dataOutput) {
                        throw new IllegalStateException("Data Output Association refers to non-existant Data Output as target");
                    }
                    DataOutputAssociation association = sourcedAssociations.get(identity);
                    // The name comes from the referenced element, and the association may be null
                    // when no association draws from this output.
                    outputs.add(new DataOutputImpl(identity,
                                                   ((TDataOutput) outputRef.getValue()).getName(),
                                                   association));
                }
                result.add(new OutputSetImpl(outputs));
            }
        }
        return result;
    }

    /**
     * Builds one process or sub-process definition from its flow elements. The first pass keeps
     * sequence flows for later, registers data objects into a new scope nested in outerScope and
     * builds flow nodes in document order. Activities look up data objects while they are built,
     * so a data object must come before any activity that references it. The second pass wires the
     * sequence flows. The third chooses starts from the nodes that no flow targets.
     */
    private ProcessDefinition createProcess(final String label,
                                            final Registrar registrar,
                                            final TokenHandler handlerForProcess,
                                            final List<JAXBElement<? extends TFlowElement>> flowElements,
                                            final ScopedDataObjects outerScope,
                                            final Map<String, DataInputAssociation> dataInputAssociations) {
        final List<TSequenceFlow> sequenceFlows = new ArrayList<TSequenceFlow>();
        final ScopedDataObjects scopedDataObjects = new ScopedDataObjects(outerScope);
        final Map<String, FlowNode> flowNodes = new HashMap<String, FlowNode>();
        final Collection<DeferredExecutionImpl> messageTargets = new ArrayList<DeferredExecutionImpl>();
        for (JAXBElement<? extends TFlowElement> flowElement : flowElements) {
            final TFlowElement element = flowElement.getValue();
            if (element instanceof TSequenceFlow) {
                sequenceFlows.add((TSequenceFlow) element);
                continue;
            } else if (element instanceof TDataObject) {
                final String name = element.getName();
                if (null == name) {
                    throw new IllegalArgumentException("Anonymous Data Objects are not supported");
                }
                final String id = element.getId();
                final DataObject dataObject;
                // isCollection decides between a data collection and a single data object. Both
                // are created through the registrar with the element's id and name.
                if (((TDataObject) element).isIsCollection()) {
                    dataObject = registrar.createDataCollection(id,
                                                                element.getName());
                } else {
                    dataObject = registrar.createDataObject(id,
                                                            element.getName());
                }
                // Stored under both name and id. The name is required for this, which is why
                // anonymous data objects are rejected above.
                scopedDataObjects.put(name,
                                      id,
                                      dataObject);
                continue;
            }
            // Anything that is neither a sequence flow nor a data object is cast to TFlowNode.
            // Other flow element kinds fail here with ClassCastException.
            final TFlowNode flowNode = (TFlowNode) element;
            final FlowNode node = createFlowNode(flowNode,
                                                 registrar,
                                                 handlerForProcess,
                                                 scopedDataObjects);
            flowNodes.put(flowNode.getId(),
                          node);
            // Named nodes that implement Deferable are collected as message targets for the
            // definition. Unnamed ones are left out.
            if (node instanceof Deferable && null != node.getName()) {
                messageTargets.add(new DeferredExecutionImpl((Deferable) node));
            }
        }
        // Maps each source node id to its outgoing flows, in the order the flows appear in the
        // document.
        final Map<String, List<SequenceFlow>> collectedOutboundFlows = new HashMap<String, List<SequenceFlow>>();
        // Nodes left without any inbound flow are candidate entry points
        final Collection<FlowNode> entries = new ArrayList<FlowNode>(flowNodes.values());
        for (TSequenceFlow sequenceFlow : sequenceFlows) {
            // Both ends are cast to TFlowNode and reduced to ids, which are then looked up among
            // this process's nodes only.
            final String target = ((TFlowNode) sequenceFlow.getTargetRef()).getId();
            final String source = ((TFlowNode) sequenceFlow.getSourceRef()).getId();
            final List<SequenceFlow> outboundFlows = collectedOutboundFlows.get(source);
            final List<SequenceFlow> outboundFlowsToUse;
            if (null == outboundFlows) {
                outboundFlowsToUse = new ArrayList<SequenceFlow>();
                collectedOutboundFlows.put(source,
                                           outboundFlowsToUse);
            } else {
                outboundFlowsToUse = outboundFlows;
            }
            final FlowNode targetNode = flowNodes.get(target);
            final TExpression conditionExpresion = sequenceFlow.getConditionExpression();
            if (null == conditionExpresion) {
                // A flow without a condition is unconditional. Otherwise the expression text is
                // compiled into a ConditionExpressionImpl with the shared XPath factory, namespace
                // context, function resolver and registrar.
                outboundFlowsToUse.add(new SequenceFlow(targetNode));
            } else {
                outboundFlowsToUse.add(new SequenceFlow(targetNode,
                                                        new ConditionExpressionImpl(toString(conditionExpresion),
                                                                                    xPathfactory,
                                                                                    this.context,
                                                                                    functionResolver,
                                                                                    registrar)));
            }
            // Removing a node that is already gone has no effect. For example, flows A to B and B
            // to C leave only A and any nodes with no flows.
            entries.remove(targetNode);
        }
        for (String source : collectedOutboundFlows.keySet()) {
            final FlowNode node = flowNodes.get(source);
            // Each source node receives all of its outgoing flows in one call, rather than one
            // flow at a time.
            node.addOutgoing(collectedOutboundFlows.get(source));
        }
        final InternalProcessDefinitionImpl result = new InternalProcessDefinitionImpl(label,
                                                                                       scopedDataObjects,
                                                                                       messageTargets,
                                                                                       registrar);
        // A single entry becomes the start whatever its name and must be Startable. With zero or
        // several entries, only the named Startable ones become starts. For example, an unnamed
        // start event beside a named one yields only the named start, and a cycle with no entry
        // yields no start at all.
        if (1 == entries.size()) {
            result.addStart(new Start(result,
                                      (Startable) entries.iterator()
                                                         .next()));
        } else {
            for (FlowNode node : entries) {
                if (node instanceof Startable && null != node.getName()) {
                    result.addStart(new Start(result,
                                              (Startable) node));
                }
            }
        }
        return result;
    }

    /**
     * Unmarshals a BPMN document from the stream and hands the root definitions to the other
     * parseProcess. A new JAXBContext over the bound package is created on each call.
     */
    public ProcessManager parseProcess(final String label,
                                       final InputStream is) throws IOException,
                                                             JAXBException,
                                                             SecurityException,
                                                             ClassNotFoundException,
                                                             NoSuchMethodException,
                                                             InstantiationException,
                                                             IllegalAccessException {
        JAXBContext jc = JAXBContext.newInstance("gov.rallaren.nest.lazarus.xml.bind");
        Unmarshaller u = jc.createUnmarshaller();
        // Refuse DTDs and external entities in the supplied document
        final XMLInputFactory xif = XMLInputFactory.newInstance();
        // External entities and DTDs are both turned off on the factory before the reader is
        // created from it.
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                        false);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD,
                        false);
        final JAXBElement<TDefinitions> unmarshalledXml;
        try {
            final XMLStreamReader reader = xif.createXMLStreamReader(is);
            // The unmarshalled root is assumed to be a definitions element. The reader is closed
            // on failure too.
            try {
                unmarshalledXml = (JAXBElement<TDefinitions>) u.unmarshal(reader);
            } finally {
                reader.close();
            }
        } catch (XMLStreamException e) {
            // Stream-level failures are reported as JAXBException. The input stream is closed
            // whether or not unmarshalling succeeds.
            throw new JAXBException(e);
        } finally {
            is.close();
        }
        // The unchecked cast above assumes a definitions root. Another root element would fail
        // here with ClassCastException.
        final TDefinitions definitions = unmarshalledXml.getValue();
        return parseProcess(label,
                            definitions);
    }

    /**
     * Sorts the root elements into item definitions, interfaces, messages and processes, and
     * ignores all other kinds. It then registers item definitions, then messages, then interface
     * operations, since messages look up items and interfaces look up messages. Finally it builds
     * the first process only, with a fresh registrar and handler keyed by the label. A definitions
     * element without any process makes iterator().next() throw NoSuchElementException.
     */
    public ProcessManager parseProcess(final String label,
                                       final TDefinitions definitions) throws ClassNotFoundException,
                                                                       NoSuchMethodException,
                                                                       InstantiationException,
                                                                       IllegalAccessException {
        final List<JAXBElement<? extends TRootElement>> rootElements = definitions.getRootElement();
        final Collection<TItemDefinition> itemDefinitionElements = new ArrayList<TItemDefinition>();
        final Collection<TMessage> messageElements = new ArrayList<TMessage>();
        final Collection<TInterface> interfaceElements = new ArrayList<TInterface>();
        final Collection<TProcess> processElements = new ArrayList<TProcess>();
        for (JAXBElement<? extends TRootElement> element : rootElements) {
            final TRootElement rootElement = element.getValue();
            if (rootElement instanceof TItemDefinition) {
                itemDefinitionElements.add((TItemDefinition) element.getValue());
            } else if (rootElement instanceof TInterface) {
                interfaceElements.add((TInterface) element.getValue());
            } else if (rootElement instanceof TMessage) {
                messageElements.add((TMessage) element.getValue());
            } else if (rootElement instanceof TProcess) {
                processElements.add((TProcess) element.getValue());
            }
        }
        for (TItemDefinition itemDefinition : itemDefinitionElements) {
            final String identity = itemDefinition.getId();
            final QName structure = itemDefinition.getStructureRef();
            // typeLanguage is checked once per item definition. Under any other type language
            // nothing is registered, and messages later get a null definition.
            if (JAVATYPE_NAMESPACE.equals(definitions.getTypeLanguage())) {
                this.itemDefinitions.put(new QName(BPMN_MODEL_NAMESPACE,
                                                   identity),
                                         new ItemDefinitionImpl(identity,
                                                                structure.getLocalPart(),
                                                                itemDefinition.isIsCollection()));
            }
        }
        for (TMessage message : messageElements) {
            final String identity = message.getId();
            // itemRef is used as the lookup key directly. An unknown reference still creates the
            // Message, with a null definition.
            final ItemDefinition definition = this.itemDefinitions.get(message.getItemRef());
            this.messages.put(new QName(BPMN_MODEL_NAMESPACE,
                                        identity),
                              new Message(identity,
                                          definition));
        }
        for (TInterface interfaceElement : interfaceElements) {
            // Operations are keyed by their own id in the BPMN model namespace. An operation id
            // already used by an earlier interface replaces the earlier operation.
            final Interface parsedInterface = createInterface(interfaceElement);
            for (Operation operation : parsedInterface.getOperations()) {
                this.operations.put(new QName(BPMN_MODEL_NAMESPACE,
                                              operation.getId()),
                                    operation);
            }
        }
        // Further process elements in the same document are ignored.
        final TProcess process = processElements.iterator()
                                                .next();
        final Registrar registrar = this.registrarFactory.createRegistrar(label);
        final TokenHandler handlerForProcess = this.handler.createHandler(label);
        // The top-level process has no outer scope and no data input associations.
        final ProcessDefinition result = createProcess(label,
                                                       registrar,
                                                       handlerForProcess,
                                                       process.getFlowElement(),
                                                       null,
                                                       null);
        // Set only after the whole tree is built, including every sub-process definition
        // registered along the way.
        registrar.setProcessDefinition(result);
        return result;
    }

    /**
     * Joins an expression's content items, in order, into the text handed to the XPath expression
     * classes. Empty content yields an empty string, and any item that is not a String fails the
     * cast.
     */
    private static String toString(final TExpression conditionExpresion) {
        final List<Serializable> content = conditionExpresion.getContent();
        StringBuffer sb = new StringBuffer();
        for (Serializable item : content) {
            sb.append((String) item);
        }
        return sb.toString();
    }
}
